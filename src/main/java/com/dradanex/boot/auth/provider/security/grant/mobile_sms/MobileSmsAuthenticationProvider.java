/*
 * Authenticates a login made with a mobile number and an SMS code. retrieveUser rejects an empty
 * number or code and refuses auto-registration when the login configuration forbids it. It then
 * verifies the code against the number and either loads the user by mobile or registers one, as
 * the token asks. The two getters tell the inherited base which token class this provider handles
 * and which mixin class goes with it.
 */
package com.dradanex.boot.auth.provider.security.grant.mobile_sms;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinMobileSmsAuthenticationToken;
import com.dradanex.boot.core.support.verifycode.common.VerifyCodeManager;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 移动短信验证码身份验证提供者
 **/
public class MobileSmsAuthenticationProvider extends AbstractCustomAuthenticationProvider<MobileSmsAuthenticationToken> {
    /**
     * Injected through the autowired setter at the end of the class; retrieveUser calls it with no
     * null check, so it must be set before any login.
     */
    private VerifyCodeManager verifyCodeManager;

    @NonNull
    @Override
    protected GeneralUserDetails retrieveUser(MobileSmsAuthenticationToken authentication) throws AuthenticationException {
        String mobile = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(mobile)) {
            throw new AuthorizationException("手机号为空");
        }
        // 从认证Token中获取验证码
        String smsCode = (String) authentication.getCredentials();
        if (!StringUtils.hasText(smsCode)) {
            throw new AuthorizationException("验证码为空");
        }
        // Only an explicit false in the login configuration blocks auto-registration; a null
        // setting lets it through. The check runs before the code is verified, so a refused
        // request never reaches the verifier.
        if (authentication.isAutoRegister() && Boolean.FALSE.equals(configProperties.getLogin().getAutoRegister())) {
            throw new AuthorizationException("不支持自动注册账号");
        }
        // 以手机号为key,验证验证码
        String verifyFailMsg = verifyCodeManager.verify("cloudt_auth_login", mobile, smsCode);
        // A non-null return is the failure reason. It is dropped, and the message matches the one
        // for a missing user, so the response does not tell a wrong code from an unknown number.
        if (verifyFailMsg != null) {
            throw new AuthorizationException("手机号错误或验证码已过期");
        }
        // 验证成功后, 获取用户对象
        GeneralUserDetails user = authentication.isAutoRegister()
                ? this.userDetailManager.registerOnLoadUserByMobileNotFound(mobile)
                : this.userDetailManager.loadUserByMobile(mobile);
        if (user == null) {
            throw new AuthorizationException("手机号错误或验证码已过期");
        }
        return user;
    }

    @Override
    public Class<MobileSmsAuthenticationToken> getAuthenticationTokenType() {
        return MobileSmsAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinMobileSmsAuthenticationToken.class;
    }

    @Autowired
    public void setVerifyCodeManager(VerifyCodeManager verifyCodeManager) {
        this.verifyCodeManager = verifyCodeManager;
    }
}
