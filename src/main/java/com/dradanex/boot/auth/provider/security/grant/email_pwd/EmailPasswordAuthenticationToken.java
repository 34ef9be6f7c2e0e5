package com.dradanex.boot.auth.provider.security.grant.email_pwd;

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
 * 邮箱密码认证Token
 */
public class EmailPasswordAuthenticationToken extends AbstractCustomAuthenticationToken<EmailPasswordAuthenticationToken> {
    private static final long serialVersionUID = 1L;

    /**
     * 图形验证码
     */
    private String captchaText;
    private String captchaKey;
    private Boolean captchaNeeded;

    public EmailPasswordAuthenticationToken() {
        super(null, null);
    }

    public EmailPasswordAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public EmailPasswordAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.EMAIL_PWD;
    }

    @Override
    @NonNull
    public EmailPasswordAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        EmailPasswordAuthenticationToken token = new EmailPasswordAuthenticationToken();
        token.setTerminal(Terminal.parse(parameters.getFirst(LoginParameterNames.TERMINAL)));
        token.setIdentity(parameters.getFirst(LoginParameterNames.IDENTITY_TYPE));
        token.setPrincipal(parameters.getFirst(LoginParameterNames.EMAIL));
        token.setCredentials(parameters.getFirst(LoginParameterNames.PASSWORD));
        token.captchaText = parameters.getFirst(LoginParameterNames.CAPTCHA_TEXT);
        token.captchaKey = parameters.getFirst(LoginParameterNames.CAPTCHA_UID);
        token.captchaNeeded = Boolean.TRUE;
        return token;
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }

    public Boolean getCaptchaNeeded() {
        return captchaNeeded;
    }
}
