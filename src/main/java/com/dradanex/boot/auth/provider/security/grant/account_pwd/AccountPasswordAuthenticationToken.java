/*
 * Turns an account-and-password login request into a Spring Security authentication token that
 * also carries captcha and remember-me data beyond the principal and credentials held by the base
 * class. convert reads the request parameters into a new unauthenticated token, which later code
 * reads through the getters. loginType tags each such token as an account-password login.
 */
package com.dradanex.boot.auth.provider.security.grant.account_pwd;

import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.cloudt.common.constant.Terminal;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 用户账号密码认证Token
 *
 */
public class AccountPasswordAuthenticationToken extends AbstractCustomAuthenticationToken<AccountPasswordAuthenticationToken> {
    private static final long serialVersionUID = 3291894847806095884L;

    // 验证码
    private String captchaText;
    private String captchaKey;
    private Boolean captchaNeeded;
    //记住密码
    private Boolean rememberMe;

    public AccountPasswordAuthenticationToken() {
        // Both values start as null, and convert relies on the setters to fill them in afterwards.
        super(null, null);
    }

    public AccountPasswordAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public AccountPasswordAuthenticationToken(Object principal, Object credentials,
                                              Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, (Collection) authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.ACCOUNT_PWD;
    }

    @Override
    @NonNull
    public AccountPasswordAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);

        // getFirst takes only the first value when a parameter is repeated, and it gives null when
        // the parameter is absent.
        String terminalParam = parameters.getFirst("terminal");
        Terminal terminal = null;
        // Terminal.parse is reached only for non-blank text, so a missing or blank terminal leaves
        // the token's terminal null.
        if (StringUtils.hasText(terminalParam)) {
            terminal = Terminal.parse(terminalParam);
        }

        AccountPasswordAuthenticationToken authenticationToken = new AccountPasswordAuthenticationToken();
        authenticationToken.setTerminal(terminal);
        authenticationToken.setPrincipal(parameters.getFirst("account"));
        authenticationToken.setCredentials(parameters.getFirst("password"));
        // A token built straight from request parameters is marked unverified until an
        // authentication step checks the password.
        authenticationToken.setAuthenticated(false);
        authenticationToken.setCaptchaText(parameters.getFirst("captcha"));
        authenticationToken.setCaptchaKey(parameters.getFirst("capuid"));
        // Every converted token demands a captcha, whatever the request sends.
        authenticationToken.setCaptchaNeeded(Boolean.TRUE);
        authenticationToken.setIdentity(parameters.getFirst("identity"));
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter,
        // "1" or "yes" all become false.
        authenticationToken.setRememberMe(Boolean.valueOf((parameters.getFirst("remember_me"))));

        return authenticationToken;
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

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    public void setCaptchaKey(String captchaKey) {
        this.captchaKey = captchaKey;
    }

    public void setCaptchaNeeded(Boolean captchaNeeded) {
        this.captchaNeeded = captchaNeeded;
    }

    public Boolean getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(final Boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing come entirely from the base class, so captchaText, captchaKey,
        // captchaNeeded and rememberMe play no part in either.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
