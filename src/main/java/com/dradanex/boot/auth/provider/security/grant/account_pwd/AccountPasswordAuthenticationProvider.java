/*
 * Authenticates an account-and-password login by extending the shared custom provider and
 * supplying its two hooks. retrieveUser rejects a blank account, verifies the captcha unless the
 * token explicitly opts out, and only then loads the user by account.
 * additionalAuthenticationChecks runs the parent checks first and then compares the presented
 * password with the stored hash, unless the inherited credentialCheckable says no check is needed.
 * userDetailManager, credentialCheckable and passwordEncoder are inherited from the parent class.
 */
package com.dradanex.boot.auth.provider.security.grant.account_pwd;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinAccountPasswordAuthenticationToken;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

/**
 * 用户账号 密码认证提供者
 * <p>
 * 处理{@link AccountPasswordAuthenticationToken}认证
 *
 */
public class AccountPasswordAuthenticationProvider
        extends AbstractCustomAuthenticationProvider<AccountPasswordAuthenticationToken> {

    private static final Logger logger = LoggerFactory.getLogger(AccountPasswordAuthenticationProvider.class);

    @Autowired
    private LoginSupportProvider loginSupportManager;

    /**
     * 该方法可以对抽象者获取数据人物作增强服务
     * {@inheritDoc}
     */
    @Override
    @NonNull
    protected GeneralUserDetails retrieveUser(AccountPasswordAuthenticationToken authentication) throws AuthenticationException {
        // The principal holds the raw account string typed by the user.
        String account = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(account)) {
            throw new AuthorizationException("账号为空");
        }

        //验证码检查
        checkCaptcha(authentication);

        //加载用户
        GeneralUserDetails user = userDetailManager.loadUserByAccount(account);
        if (user == null) {
            throw new UsernameNotFoundException("账号或密码错误");
        }
        return user;
    }

    /**
     * 如果用户账号不为空，则检查密码
     * {@inheritDoc}
     */
    @Override
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails,
                                                  AccountPasswordAuthenticationToken authentication) throws AuthenticationException {

        // Parent checks run before the password comparison, so their failures take precedence.
        super.additionalAuthenticationChecks(userDetails, authentication);

        //判断是否需要认证
        if (!credentialCheckable.needCheck(authentication, userDetails)) {
            return;
        }

        if (authentication.getCredentials() == null) {
            logger.debug("Failed to authenticate since no credentials provided");
            throw new BadCredentialsException("账号或密码不正确");
        }
        String presentedPassword = authentication.getCredentials().toString();
        // The presented plain text is matched against the stored encoded password. A null
        // credential and a mismatch both yield the same message, so the two cases look alike to
        // the caller.
        if (!passwordEncoder.matches(presentedPassword, userDetails.getPassword())) {
            logger.debug("Failed to authenticate since password does not match stored value");
            throw new BadCredentialsException("账号或密码不正确");
        }
    }

    @Override
    public Class<AccountPasswordAuthenticationToken> getAuthenticationTokenType() {
        return AccountPasswordAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinAccountPasswordAuthenticationToken.class;
    }

    /**
     * 检查验证码
     *
     * @param authentication 认证token
     */
    private void checkCaptcha(final AccountPasswordAuthenticationToken authentication) {
        //验证码检查
        final Boolean need = authentication.getCaptchaNeeded();
        // Only an explicit false skips the check; null counts as needed. For example,
        // captchaNeeded null with a wrong captcha text reaches the verify call and fails.
        if (need != null && !need) {
            return;
        }
        ApiResult<Boolean> verifyResult = loginSupportManager.verifyCaptcha(
                authentication.getCaptchaKey(),
                authentication.getCaptchaText());
        // A failed call passes its own message through. A successful call whose data is null or
        // false is treated as an expired or wrong captcha.
        if (!verifyResult.isSuccess()) {
            throw new AuthorizationException(verifyResult.getMsg());
        }
        if (verifyResult.getData() == null || !verifyResult.getData()) {
            throw new AuthorizationException("验证码已过期或验证码错误");
        }
    }
}
