package com.dradanex.boot.auth.provider.common;

/**
 * 登录方式枚举信息
 *
 *
 */
public enum LoginMethodEnum {
    /**
     * 内部
     */
    INNER,

    /**
     * OAuth2认证授权服务端
     */
    OAUTH2,

    /**
     * SSO
     */
    SSO;

}
