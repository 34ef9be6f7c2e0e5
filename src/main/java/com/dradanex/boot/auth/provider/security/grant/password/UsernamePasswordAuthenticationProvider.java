/*
 * Authenticates username and password logins, with a captcha step that the token can turn off.
 * retrieveUser rejects an empty username, runs checkCaptcha, then loads the user by username.
 * additionalAuthenticationChecks runs the parent's checks first. Unless the credential checker
 * says no check is needed, it then compares the presented password with the stored one through the
 * inherited password encoder.
 */
package com.dradanex.boot.auth.provider.security.grant.password;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinUsernamePasswordAuthenticationToken;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

/**
 * 密码认证模式
 **/
public class UsernamePasswordAuthenticationProvider
        extends AbstractCustomAuthenticationProvider<UsernamePasswordAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(UsernamePasswordAuthenticationProvider.class);

    /**
     * Used only by checkCaptcha, to verify the captcha key and text sent with the token.
     */
    @Autowired
    private LoginSupportProvider loginSupportManager;

    @NonNull
    @Override
    protected GeneralUserDetails retrieveUser(UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        String username = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(username)) {
            throw new AuthorizationException("用户名为空");
        }
        // 检查验证码
        checkCaptcha(authentication);
        GeneralUserDetails user = this.userDetailManager.loadUserByUsername(username);
        if (user == null) {
            throw new UsernameNotFoundException("账号或密码错误");
        }
        return user;
    }

    @Override
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        super.additionalAuthenticationChecks(userDetails, authentication);
        // When the checker reports no check is needed, the password is never compared and only the
        // parent's checks apply.
        if (!this.credentialCheckable.needCheck(authentication, userDetails)) {
            return;
        }
        // Both failures below use the same message, so the response does not tell a missing
        // password from a wrong one.
        if (authentication.getCredentials() == null) {
            log.debug("Failed to authenticate since no credentials provided");
            throw new BadCredentialsException("用户名或密码不正确");
        }
        String presentedPassword = authentication.getCredentials().toString();
        // The raw presented password is matched against the encoded value held in the loaded user
        // details.
        if (!this.passwordEncoder.matches(presentedPassword, userDetails.getPassword())) {
            log.debug("Failed to authenticate since password does not match stored value");
            throw new BadCredentialsException("用户名或密码不正确");
        }
    }

    @Override
    public Class<UsernamePasswordAuthenticationToken> getAuthenticationTokenType() {
        return UsernamePasswordAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinUsernamePasswordAuthenticationToken.class;
    }

    private void checkCaptcha(UsernamePasswordAuthenticationToken authentication) {
        // Only an explicit false skips the check; null and true both go to the verifier. For
        // example, a token with captchaNeeded null still has its key and text verified.
        Boolean need = authentication.getCaptchaNeeded();
        if (need != null && !need) {
            return;
        }
        ApiResult<Boolean> verifyResult
                = loginSupportManager.verifyCaptcha(authentication.getCaptchaKey(), authentication.getCaptchaText());
        // A failed call passes its own message through. A successful call still needs data equal
        // to true, so data that is null or false falls through to the expiry error below.
        if (!verifyResult.isSuccess()) {
            throw new AuthorizationException(verifyResult.getMsg());
        }
        if (verifyResult.getData() != null && verifyResult.getData()) {
            return;
        }
        throw new AuthorizationException("验证码已过期或验证码错误");
    }
}
