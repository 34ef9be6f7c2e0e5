package com.dradanex.boot.auth.client.common;

/**
 * 登录类型，即登录请求的参数login_type
 */
public enum LoginType {
    /**
     * 内部认证（统一身份认证、单点登录等换取token）
     */
    INTERNAL("internal"),
    /**
     * 账号（用户名、手机号、邮箱等）与密码
     */
    ACCOUNT_PWD("account_pwd"),
    /**
     * 用户名与密码
     */
    PASSWORD("password"),
    /**
     * 邮箱与密码
     */
    EMAIL_PWD("email_pwd"),
    /**
     * 手机号与短信验证码
     */
    MOBILE_SMS("mobile_sms"),
    /**
     * LDAP
     */
    LDAP("ldap"),
    /**
     * 微信小程序
     */
    WECHAT_MINAPP("wechat_minapp"),
    /**
     * 微信小程序授权的手机号
     */
    WECHAT_PHONE("wechat_phone"),
    /**
     * 支付宝小程序
     */
    ALIPAY_MINAPP("alipay_minapp");

    private final String type;

    LoginType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
