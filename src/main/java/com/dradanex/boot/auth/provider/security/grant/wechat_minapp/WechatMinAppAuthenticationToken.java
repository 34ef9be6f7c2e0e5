package com.dradanex.boot.auth.provider.security.grant.wechat_minapp;

import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.common.LoginParameterNames;
import com.dradanex.cloudt.common.constant.Terminal;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;

/**
 * 微信小程序认证Token：应用ID与登录授权码，或已获取的openid
 */
public class WechatMinAppAuthenticationToken extends AbstractCustomAuthenticationToken<WechatMinAppAuthenticationToken> {
    private static final long serialVersionUID = 1L;

    /**
     * 微信openid
     */
    private String openId;

    public WechatMinAppAuthenticationToken() {
        super(null, null);
    }

    public WechatMinAppAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public WechatMinAppAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.WECHAT_MINAPP;
    }

    @Override
    @NonNull
    public WechatMinAppAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        WechatMinAppAuthenticationToken token = new WechatMinAppAuthenticationToken();
        token.setTerminal(Terminal.parse(parameters.getFirst(LoginParameterNames.TERMINAL)));
        token.setIdentity(parameters.getFirst(LoginParameterNames.IDENTITY_TYPE));
        token.setPrincipal(parameters.getFirst(LoginParameterNames.WECHAT_APPID));
        token.setCredentials(parameters.getFirst(LoginParameterNames.WECHAT_CODE));
        token.openId = parameters.getFirst(LoginParameterNames.WECHAT_OPENID);
        return token;
    }

    public String getOpenId() {
        return openId;
    }
}
