/*
 * Enables URL-level permission checks when the permission property is turned on. The metadata
 * source, fed by a PermissionMetadataProvider and the handler mapping introspector, supplies the
 * attributes each request requires. The AffirmativeBased manager polls every voter bean, including
 * the custom role voter, to decide on those attributes. The customizer then hands the metadata
 * source and the manager to the authorization configuration, so the customizer depends on both
 * beans being built first.
 */
package com.dradanex.boot.security.config;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.security.configurer.AuthorizationConfigurerCustomizer;
import com.dradanex.boot.security.common.support.PermissionMetadataProvider;
import com.dradanex.boot.security.config.metadata.CloudtFilterInvocationSecurityMetadataSource;
import com.dradanex.boot.security.config.metadata.CloudtRoleVoter;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

/**
 * Every bean here exists only when elitesland.security.permission-enabled is exactly true; an
 * absent property or any other value leaves these permission checks off.
 */
@ConditionalOnProperty(prefix = "elitesland.security", name = "permission-enabled", havingValue = "true")
public class FilterInvocationSecurityConfig {
    private static final Logger logger = LoggerFactory.getLogger(FilterInvocationSecurityConfig.class);
    private final AuthorizationProperties authorizationProperties;
    private final CustomSecurityProperties customSecurityProperties;

    public FilterInvocationSecurityConfig(AuthorizationProperties authorizationProperties,
                                          CustomSecurityProperties customSecurityProperties) {
        this.authorizationProperties = authorizationProperties;
        this.customSecurityProperties = customSecurityProperties;
    }

    @Bean
    public RoleVoter roleVoter() {
        // Exposed as a RoleVoter bean, so it is one of the voters the decision manager below
        // collects.
        return new CloudtRoleVoter(customSecurityProperties);
    }

    @Bean
    public AccessDecisionManager accessDecisionManager(List<AccessDecisionVoter<?>> decisionVoters) {
        return new AffirmativeBased(decisionVoters);
    }

    @Bean
    public AuthorizationConfigurerCustomizer permissionAuthorizationConfigurerCustomizer(
            FilterInvocationSecurityMetadataSource filterInvocationSecurityMetadataSource,
            AccessDecisionManager accessDecisionManager) {
        // Pairs the per-request attribute lookup with the voting manager so both are applied
        // together when authorization is configured.
        return new PermissionAuthorizationConfigurerCustomizer(filterInvocationSecurityMetadataSource, accessDecisionManager);
    }

    @Bean
    @ConditionalOnMissingBean
    public PermissionMetadataProvider permissionMetadataProvider() {
        logger.warn("未发现有效的PermissionMetadataProvider");
        return (currentUser, appCodes) -> Collections.emptyList();
    }

    @Bean
    public FilterInvocationSecurityMetadataSource filterInvocationSecurityMetadataSource(CustomSecurityProperties customSecurityProperties,
                                                                                         PermissionMetadataProvider permissionMetadataProvider,
                                                                                         HandlerMappingIntrospector handlerMappingIntrospector) {
        // Builds the lookup from the authorization and custom security settings, the permission
        // provider and the introspector, which matches request paths against handler mappings.
        CloudtFilterInvocationSecurityMetadataSource metadataSource = new CloudtFilterInvocationSecurityMetadataSource(authorizationProperties,
                customSecurityProperties, permissionMetadataProvider, handlerMappingIntrospector);
        // The introspector is passed in the constructor and is also set again through the setter
        // before the source is returned.
        metadataSource.setHandlerMappingIntrospector(handlerMappingIntrospector);
        return metadataSource;
    }
}
