/*
 * When elitesland.authorization.type is oauth2_resource and the app is a servlet web app, this
 * registers the default security filter chain for an OAuth2 resource server. It first applies the
 * parent class's shared defaults, then adds the parent's resource-server customizer to the same
 * HttpSecurity, and then builds the chain.
 */
package com.dradanex.boot.auth.client.config.security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * OAuth2 资源服务配置
 */
@ConditionalOnProperty(prefix = "elitesland.authorization", name = "type", havingValue = "oauth2_resource")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class OAuth2ResourceServletSecurityConfig extends AbstractServletSecurityConfig {

    private static final Logger log = LogManager.getLogger(OAuth2ResourceServletSecurityConfig.class);

    /**
     * Skipped if another bean already uses the SECURITY_CHAIN_DEFAULT name, so an application can
     * replace this chain by defining its own bean under that name.
     */
    @Bean(AbstractServletSecurityConfig.SECURITY_CHAIN_DEFAULT)
    @ConditionalOnMissingBean(name = AbstractServletSecurityConfig.SECURITY_CHAIN_DEFAULT)
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http) throws Exception {
        // Shared defaults and the resource-server settings must both be applied before build(),
        // because an HttpSecurity builder can only be built once.
        super.defaultSecurityConfig(http);
        //@formatter:off
        http.oauth2ResourceServer(super.oauth2ResourceServer());
        //@formatter:on
        return http.build();
    }

}
