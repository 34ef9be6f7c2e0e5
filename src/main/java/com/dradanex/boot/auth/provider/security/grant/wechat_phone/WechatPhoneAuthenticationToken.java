package com.dradanex.boot.auth.provider.security.grant.wechat_phone;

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
 * 微信小程序手机号认证Token：应用ID与获取手机号的授权码
 */
public class WechatPhoneAuthenticationToken extends AbstractCustomAuthenticationToken<WechatPhoneAuthenticationToken> {
    private static final long serialVersionUID = 1L;

    /**
     * 账号不存在时是否自动注册
     */
    private boolean autoRegister;

    public WechatPhoneAuthenticationToken() {
        super(null, null);
    }

    public WechatPhoneAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public WechatPhoneAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.WECHAT_PHONE;
    }

    @Override
    @NonNull
    public WechatPhoneAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        WechatPhoneAuthenticationToken token = new WechatPhoneAuthenticationToken();
        token.setTerminal(Terminal.parse(parameters.getFirst(LoginParameterNames.TERMINAL)));
        token.setIdentity(parameters.getFirst(LoginParameterNames.IDENTITY_TYPE));
        token.setPrincipal(parameters.getFirst(LoginParameterNames.WECHAT_APPID));
        token.setCredentials(parameters.getFirst(LoginParameterNames.WECHAT_CODE));
        token.autoRegister = Boolean.parseBoolean(parameters.getFirst(LoginParameterNames.AUTO_REGISTER));
        return token;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }
}
