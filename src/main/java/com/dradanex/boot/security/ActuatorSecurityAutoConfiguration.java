/*
 * Builds a separate security filter chain for Spring Boot Actuator endpoints that accepts only JWT
 * bearer tokens and lets through only the built-in admin user. The auto-configuration ordering
 * runs it after the authorization client setup and ahead of Boot's default web and management
 * security. Its highest precedence order makes this chain claim actuator paths before any other
 * chain is consulted.
 */
package com.dradanex.boot.security;

import com.dradanex.boot.auth.client.config.CloudtAuthorizationClientAutoConfiguration;
import com.dradanex.cloudt.security.common.InnerUserEnum;

import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Skipped entirely when the actuator library is absent, since EndpointRequest comes from it.
 */
@ConditionalOnClass(EndpointRequest.class)
@AutoConfigureAfter(CloudtAuthorizationClientAutoConfiguration.class)
@AutoConfigureBefore({SecurityAutoConfiguration.class, ManagementWebSecurityAutoConfiguration.class})
public class ActuatorSecurityAutoConfiguration {

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnBean(JwtDecoder.class)
    public SecurityFilterChain securityFilterChainActuator(HttpSecurity http) throws Exception {
        // Restricts this chain to actuator endpoint paths, so requests to any other path are left
        // to lower-ordered chains.
        http.requestMatcher(EndpointRequest.toAnyEndpoint())
                .oauth2ResourceServer(configurer -> configurer.jwt())
                .authorizeHttpRequests(req -> req.anyRequest()
                .access((authentication, object) -> {
                    Authentication auth = authentication.get();
                    // A missing or unauthenticated principal is denied here, before getName is
                    // read.
                    if (auth == null || !auth.isAuthenticated()) {
                        return new AuthorizationDecision(false);
                    }

                    // Grants only when the token's principal name equals the ADMIN inner user's
                    // name; any other authenticated subject gets a false decision and is refused.
                    return new AuthorizationDecision(InnerUserEnum.ADMIN.getUsername().equals(auth.getName()));
                })
        );
        return http.build();
    }
}
