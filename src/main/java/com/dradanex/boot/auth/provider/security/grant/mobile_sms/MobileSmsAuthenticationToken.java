package com.dradanex.boot.auth.provider.security.grant.mobile_sms;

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
 * 手机号短信验证码认证Token
 */
public class MobileSmsAuthenticationToken extends AbstractCustomAuthenticationToken<MobileSmsAuthenticationToken> {
    private static final long serialVersionUID = 1L;

    /**
     * 账号不存在时是否自动注册
     */
    private boolean autoRegister;

    public MobileSmsAuthenticationToken() {
        super(null, null);
    }

    public MobileSmsAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public MobileSmsAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.MOBILE_SMS;
    }

    @Override
    @NonNull
    public MobileSmsAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        MobileSmsAuthenticationToken token = new MobileSmsAuthenticationToken();
        token.setTerminal(Terminal.parse(parameters.getFirst(LoginParameterNames.TERMINAL)));
        token.setIdentity(parameters.getFirst(LoginParameterNames.IDENTITY_TYPE));
        token.setPrincipal(parameters.getFirst(LoginParameterNames.MOBILE));
        token.setCredentials(parameters.getFirst(LoginParameterNames.MOBILE_SMS_CODE));
        token.autoRegister = Boolean.parseBoolean(parameters.getFirst(LoginParameterNames.AUTO_REGISTER));
        return token;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }
}
