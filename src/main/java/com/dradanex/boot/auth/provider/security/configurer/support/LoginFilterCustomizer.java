package com.dradanex.boot.auth.provider.security.configurer.support;

import com.dradanex.boot.auth.provider.security.grant.CustomGrantAuthenticationFilter;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;

/**
 * 登录过滤器的自定义
 *
 * @param <H> HttpSecurityBuilder
 */
public interface LoginFilterCustomizer<H extends HttpSecurityBuilder<H>> {

    /**
     * 自定义登录过滤器（在加入过滤链之前）
     *
     * @param filter 登录过滤器
     * @param http   HttpSecurity
     */
    void customize(CustomGrantAuthenticationFilter filter, H http);
}
