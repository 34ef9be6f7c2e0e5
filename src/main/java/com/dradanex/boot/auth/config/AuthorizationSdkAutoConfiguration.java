/*
 * Spring configuration for the authorization SDK: binds the SDK properties, turns on scheduled
 * tasks, imports the CAS client configuration and supplies a default request identifier resolver.
 */
package com.dradanex.boot.auth.config;

import com.dradanex.boot.auth.cas.config.CasClientConfig;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.boot.auth.resolver.impl.DefaultUniquestResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * authorization客户端SDK自行配置
 */
@EnableConfigurationProperties(com.dradanex.cloudt.authorization.sdk.config.AuthorizationSdkProperties.class)
@EnableScheduling
@Import(CasClientConfig.class)
public class AuthorizationSdkAutoConfiguration {

    /**
     * Registered only when the application defines no UniqueRequestResolver bean of its own, so a
     * custom bean replaces this default built with the name X-Cloudt-Unq.
     */
    @Bean
    @ConditionalOnMissingBean
    public UniqueRequestResolver uniqueRequestResolver() {
        return new DefaultUniquestResolver("X-Cloudt-Unq");
    }

}
