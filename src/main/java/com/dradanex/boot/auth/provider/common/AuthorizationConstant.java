/*
 * Holds fixed string keys, named as request attributes, for login-time values such as start time,
 * result, platform ID, client ID and properties, password strategy, extended user details, the
 * original authentication, login type and a remember-me token. It also holds the name of the HTTP
 * header that carries the platform code. Other code must use these exact strings to find the same
 * values.
 */
package com.dradanex.boot.auth.provider.common;

public interface AuthorizationConstant {

    // 登陆开始时间
    String REQUEST_ATTRIBUTE_LOGIN_START_TIME = "cloudtLoginStartTime";

    // 登陆结果
    String REQUEST_ATTRIBUTE_LOGIN_RESULT = "cloudtLoginResult";

    // 登陆用平台id
    String REQUEST_ATTRIBUTE_PLATFORM_ID = "cloudtPlatformId";

    // 登陆用终端id
    String REQUEST_ATTRIBUTE_CLIENT_ID = "cloudtClientId";

    // 登陆用终端属性
    String REQUEST_ATTRIBUTE_CLIENT_PROP = "cloudtClientProp";

    // 密码策略处理对象
    String REQUEST_ATTRIBUTE_PWD_STRATEGY = "cloudtPwdStrategy";

    // 扩展GeneralUserDetails信息
    String REQUEST_ATTRIBUTE_AUTH_USER_DETAIL_EXTEND = "cloudtAuthUserDetailExtend";

    // 当前处理原始认证信息
    String REQUEST_ATTRIBUTE_AUTHENTICATION_ORIGINAL = "cloudtAuthenticationOriginal";

    // 当前登录方式
    String REQUEST_ATTRIBUTE_LOGIN_TYPE = "cloudtLoginType";

    /**
     * token 记住我
     */
    String REQUEST_ATTRIBUTE_REMEMBER_ME_TOKEN = "cloudtRememberMeToken";

    /**
     * HTTP请求头中平台码标识
     */
    String REQUEST_HEADER_PLATFORM_CODE = "X-Cloudt-PlatformCode";

}
