package com.dradanex.boot.auth.provider.security.grant.alipay_minapp;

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
 * 支付宝小程序认证Token：应用ID与授权码，或已获取的openid
 */
public class AlipayMinappAuthenticationToken extends AbstractCustomAuthenticationToken<AlipayMinappAuthenticationToken> {
    private static final long serialVersionUID = 1L;

    /**
     * 支付宝openid
     */
    private String openId;
    /**
     * 是否优先使用支付宝的user_id
     */
    private boolean preferUserId;

    public AlipayMinappAuthenticationToken() {
        super(null, null);
    }

    public AlipayMinappAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public AlipayMinappAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.ALIPAY_MINAPP;
    }

    @Override
    @NonNull
    public AlipayMinappAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        AlipayMinappAuthenticationToken token = new AlipayMinappAuthenticationToken();
        token.setTerminal(Terminal.parse(parameters.getFirst(LoginParameterNames.TERMINAL)));
        token.setIdentity(parameters.getFirst(LoginParameterNames.IDENTITY_TYPE));
        token.setPrincipal(parameters.getFirst(LoginParameterNames.ALIPAY_APPID));
        token.setCredentials(parameters.getFirst(LoginParameterNames.ALIPAY_CODE));
        token.openId = parameters.getFirst(LoginParameterNames.ALIPAY_OPENID);
        token.preferUserId = Boolean.parseBoolean(parameters.getFirst(LoginParameterNames.ALIPAY_PREFER_USERID));
        return token;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isPreferUserId() {
        return preferUserId;
    }
}
