/*
 * Logs in a WeChat mini program user by the phone number that WeChat returns for an authorization
 * code. retrieveUser takes the app id as principal and the code as credentials, and rejects empty
 * values or auto-registration that the configuration forbids. It then asks WechatTemplate for the
 * phone info and loads the user by the pure phone number, or registers one when the token requests
 * it. The two getters tell the base class which token class and which mixin class this provider
 * serves.
 */
package com.dradanex.boot.auth.provider.security.grant.wechat_phone;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.wechat.WechatTemplate;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatPhoneInfo;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinWechatPhoneAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 微信小程序获取手机号码并登录
 */
public class WechatPhoneAuthenticationProvider
        extends AbstractCustomAuthenticationProvider<WechatPhoneAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(WechatPhoneAuthenticationProvider.class);

    @Autowired
    private WechatTemplate wechatTemplate;

    @Override
    protected GeneralUserDetails retrieveUser(WechatPhoneAuthenticationToken authentication) throws AuthenticationException {
        // 微信应用id
        String appId = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(appId)) {
            throw new AuthorizationException("应用ID为空");
        }
        // 从认证Token中获取凭证
        String code = (String) authentication.getCredentials();
        if (!StringUtils.hasText(code)) {
            throw new AuthorizationException("授权码code为空");
        }

        // Checked before the WeChat call, so a refused auto-registration costs no remote request.
        // A null configuration value does not block it; only an explicit false does.
        if (authentication.isAutoRegister() && Boolean.FALSE.equals(configProperties.getLogin().getAutoRegister())) {
            throw new AuthorizationException("不支持自动注册账号");
        }

        // 微信服务器中获取手机信息
        WechatPhoneInfo phoneInfo = wechatTemplate.getPhoneInfo(appId, code);
        if (phoneInfo == null) {
            throw new AuthorizationException("微信授权获取手机号异常");
        }
        // A reply counts only if it reports success and carries a non-blank pure phone number.
        // Otherwise the exception text carries the error code and message, formatted as
        // [errCode,errMsg].
        if (!phoneInfo.isSuccess() || CharSequenceUtil.isBlank(phoneInfo.getPhoneInfo().getPurePhoneNumber())) {
            throw new AuthorizationException(String.format("调用微信服务器获取手机号失败[%s,%s]", phoneInfo.getErrCode(), phoneInfo.getErrMsg()));
        }
        String mobile = phoneInfo.getPhoneInfo().getPurePhoneNumber();

        // 手机号加载用户信息
        GeneralUserDetails user = authentication.isAutoRegister()
                ? this.userDetailManager.registerOnLoadUserByMobileNotFound(mobile)
                : this.userDetailManager.loadUserByMobile(mobile);
        if (user == null) {
            throw new AuthorizationException("手机号错误或授权码已过期");
        }
        return user;
    }


    @Override
    public Class<WechatPhoneAuthenticationToken> getAuthenticationTokenType() {
        return WechatPhoneAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinWechatPhoneAuthenticationToken.class;
    }
}
