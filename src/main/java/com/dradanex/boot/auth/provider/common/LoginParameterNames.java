package com.dradanex.boot.auth.provider.common;

/**
 * 登录参数名称常量
 *
 */
public interface LoginParameterNames {

    /**
     * 登录终端编码
     */
    String TERMINAL = "terminal";

    /**
     * 登录类型
     */
    String LOGIN_TYPE = "login_type";

    /**
     * 登录的客户端
     */
    String CLIENT_ID = "client_id";

    /**
     * 登录的平台编码
     */
    String PLATFORM = "platform_code";

    /**
     * 登录的用户名
     */
    String USERNAME = "username";
    /**
     * 登录的密码
     */
    String PASSWORD = "password";
    /**
     * 登录的帐号，方式多样
     */
    String ACCOUNT = "account";
    /**
     * 登录的帐号类型
     */
    String ACCOUNT_TYPE = "account_type";

    /**
     * 手机号码
     */
    String MOBILE = "mobile";
    /**
     * 手机短信验证码
     */
    String MOBILE_SMS_CODE = "sms_code";

    /**
     * 自动注册开关
     */
    String AUTO_REGISTER = "auto_register";

    /**
     * 邮箱
     */
    String EMAIL = "email";
    /**
     * 邮箱验证码
     */
    String EMAIL_CODE = "email_code";

    /**
     * 微信应用ID
     */
    String WECHAT_APPID = "wx_appid";
    /**
     * 微信授权码
     */
    String WECHAT_CODE = "wx_code";

    /**
     * 微信OPENID
     */
    String WECHAT_OPENID = "wx_openid";

    /**
     * 微信UNIONID
     */
    String WECHAT_UNIONID = "wx_unionid";

    /**
     * 微信AGENTID
     */
    String WECHAT_AGENTID = "wx_agentid";

    /**
     * 支付宝响应数据
     */
    String ALIPAY_RESP = "alipay_resp";
    /**
     * 支付宝授权码
     */
    String ALIPAY_CODE = "alipay_code";
    /**
     * 支付宝应用ID
     */
    String ALIPAY_APPID = "alipay_appid";

    /**
     * 支付宝OPENID
     */
    String ALIPAY_OPENID = "alipay_openid";

    /**
     * 支付宝UNIONID
     */
    String ALIPAY_UNIONID = "alipay_unionid";

    /**
     * 是否优先使用支付宝USERID
     */
    String ALIPAY_PREFER_USERID = "alipay_prefer_userid";


    /**
     * 是否需要做图片验证码防护
     */
    String CAPTCHA_NEED = "captcha_needed";

    /**
     * 图片验证码的文本内容
     */
    String CAPTCHA_TEXT = "captcha";
    /**
     * 图片验证码的ID
     */
    String CAPTCHA_UID = "capuid";

    /**
     * 身份类型
     */
    String IDENTITY_TYPE = "identity";

    /**
     * 身份类型名称
     */
    String IDENTITY_TYPE_NAME = "identity_name";

    /**
     * 用户类型
     */
    String USER_TYPE = "user_type";

    /**
     * 记住我
     */
    String REMEMBER_ME = "remember_me";

    /**
     * LDAP属性
     */
    String LDAP_ATTRS = "ldap_attrs";

    /**
     * 登陆成功后地址
     */
    String REDIRECT_URL = "redirectUrl";
}
