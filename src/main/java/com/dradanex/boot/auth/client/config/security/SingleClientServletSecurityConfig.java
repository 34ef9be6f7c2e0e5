/*
 * When elitesland.authorization.type is client in a servlet web app, this registers the default
 * security filter chain. The chain uses only the parent class's shared defaults and adds no other
 * authentication mechanism.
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
 * 单客户端安全配置，默认保证用户登录
 */
@ConditionalOnProperty(prefix = "elitesland.authorization", name = "type", havingValue = "client")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class SingleClientServletSecurityConfig extends AbstractServletSecurityConfig {

    private static final Logger log = LogManager.getLogger(SingleClientServletSecurityConfig.class);

    /**
     * Uses the same bean name as the OAuth2 resource variant, but the two classes need different
     * type values, so at most one of them registers this chain.
     */
    @Bean(AbstractServletSecurityConfig.SECURITY_CHAIN_DEFAULT)
    @ConditionalOnMissingBean(name = AbstractServletSecurityConfig.SECURITY_CHAIN_DEFAULT)
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http) throws Exception {
        // The chain holds only what defaultSecurityConfig sets on http; any other change must come
        // before build() below.
        super.defaultSecurityConfig(http);
        return http.build();
    }

}
