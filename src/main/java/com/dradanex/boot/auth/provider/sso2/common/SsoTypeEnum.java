package com.dradanex.boot.auth.provider.sso2.common;

/**
 * 单点类型
 *
 */
public enum SsoTypeEnum {
    /**
     * 明文传输：userId
     */
    PLAIN,
    /**
     * 票据传输：ticket
     */
    TICKET,
    /**
     * JWT：Json Web Token
     */
    JWT,
    /**
     * Basic Authorization认证
     */
    BASIC,
    /**
     * OpenID Connect
     */
    OIDC,
    /**
     * LDAP
     */
    LDAP,
    /**
     * 用户自定义
     */
    CUSTOM,
}
