package com.dradanex.boot.auth.client.config.security.configurer;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;

/**
 * 用于OAuth2认证配置
 *
 */
public interface AuthorizationConfigurerCustomizer {

    <H extends HttpSecurityBuilder<H>> void init(H http);

    <H extends HttpSecurityBuilder<H>> void configure(H http);
}
