/*
 * Authenticates an email-and-password login grant in two stages. retrieveUser requires a non-blank
 * email, verifies the captcha unless the token opts out, and loads the user by email.
 * additionalAuthenticationChecks then runs the superclass checks and compares the submitted
 * password with the stored one through passwordEncoder. It skips that comparison when
 * credentialCheckable reports that no check is needed. Captcha failures carry their own messages,
 * while an unknown email and a wrong password both produce email-or-password wording.
 */
package com.dradanex.boot.auth.provider.security.grant.email_pwd;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinEmailPasswordAuthenticationToken;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 邮箱密码认证提供者
 *
 */
public class EmailPasswordAuthenticationProvider extends AbstractCustomAuthenticationProvider<EmailPasswordAuthenticationToken> {
    private static final Logger log = LoggerFactory.getLogger(EmailPasswordAuthenticationProvider.class);

    @Autowired
    private LoginSupportProvider loginSupportManager;

    /**
     * @param authentication  the authentication token holding the email entered by the user
     * @return UserDetails to be used by the authentication
     * @throws AuthenticationException if the email is empty, the captcha is invalid or no user is found
     */
     @Override
    @NonNull
    protected GeneralUserDetails retrieveUser(EmailPasswordAuthenticationToken authentication)
        throws AuthenticationException {
        String email = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(email)) {
            throw new AuthorizationException("邮箱为空");
        }

        // The captcha is checked before the user lookup, so a wrong or expired captcha fails
        // without querying for the email.
        checkCaptcha(authentication); // 校验验证码

        GeneralUserDetails user = userDetailManager.loadUserByEmail(email);

        // The message does not say whether the email or the password was wrong, matching the
        // wording used for a password mismatch.
        if (user == null) {
            throw new AuthorizationException("邮箱或密码错误");
        }

        return user;
    }

    /**
     * 附加额外的认证判断
     * 增加验证token中的密码是否正确
     */
    @Override
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails, EmailPasswordAuthenticationToken authentication) throws AuthenticationException {
        // Superclass checks run first, and any exception they throw stops the method before the
        // password is examined.
        super.additionalAuthenticationChecks(userDetails, authentication);

        // When needCheck returns false, the method returns without comparing any password, even if
        // none was supplied.
        if (!credentialCheckable.needCheck(authentication, userDetails)) {
            return;
        }

        if (authentication.getCredentials() == null) {
            log.debug("Failed to authenticate since no credentials provided");
            throw new BadCredentialsException("邮箱或密码不正确");
        }

        // The raw credential's toString value is compared with the stored encoded password through
        // matches, not with equals.
        String presentedPassword = authentication.getCredentials().toString();

        if (!passwordEncoder.matches(presentedPassword, userDetails.getPassword())) {
            log.debug("Failed to authenticate since password does not match stored value");
            throw new BadCredentialsException("邮箱或密码不正确");
        }
    }

    @Override
    public Class<EmailPasswordAuthenticationToken> getAuthenticationTokenType() {
        return EmailPasswordAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinEmailPasswordAuthenticationToken.class;
    }

    /**
     * 校验根据captchaKey和captchaText验证是否校验通过
     * 验证码已过期或验证码错误会抛异常
     * @param authentication 认证对象
     */
    private void checkCaptcha(EmailPasswordAuthenticationToken authentication) {
        // The Boolean flag has three states: only an explicit false skips verification. A null
        // flag or true both require a valid captcha.
        Boolean need = authentication.getCaptchaNeeded();
        if (need != null && !need) {
            return;
        }
        ApiResult<Boolean> verifyResult = loginSupportManager.verifyCaptcha(authentication.getCaptchaKey(), authentication.getCaptchaText());
        // A failed verification call surfaces the result's own message rather than the generic
        // captcha error.
        if (!verifyResult.isSuccess()) {
            throw new AuthorizationException(verifyResult.getMsg());
        }

        // The result data must be exactly true. A null or false value falls through to the
        // expired-or-wrong captcha exception.
        if (verifyResult.getData() != null && verifyResult.getData()) {
            return;
        }
        throw new AuthorizationException("验证码已过期或验证码错误");
    }
}
