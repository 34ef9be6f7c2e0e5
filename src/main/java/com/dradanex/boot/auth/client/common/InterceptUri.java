package com.dradanex.boot.auth.client.common;

import java.util.Set;

/**
 * 框架内置的允许匿名访问及需认证的接口
 */
public class InterceptUri {

    /**
     * 允许匿名访问
     */
    private static final Set<String> ALLOW_URI = Set.of("/error",
            // 认证服务的登录支撑、统一身份认证及单点登录
            "/oauth/login/captcha", "/oauth/login/captcha/msg", "/oauth/login/attempt", "/oauth2/login/cas/**", "/oauth/sso/**");

    /**
     * 需认证
     */
    private static final Set<String> REJECT_URI = Set.of();

    private InterceptUri() {
    }

    public static Set<String> getAllowUri() {
        return ALLOW_URI;
    }

    public static Set<String> getRejectUri() {
        return REJECT_URI;
    }
}
