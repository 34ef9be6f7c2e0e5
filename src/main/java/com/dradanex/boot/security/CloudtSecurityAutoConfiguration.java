package com.dradanex.boot.security;

import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.security.config.CurrentUserExtensionInterceptor;
import com.dradanex.boot.security.config.CustomSecurityProperties;
import com.dradanex.boot.security.config.FilterInvocationSecurityConfig;
import com.dradanex.cloudt.security.CurrentUserExtension;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@EnableConfigurationProperties(CustomSecurityProperties.class)
@Import(FilterInvocationSecurityConfig.class)
public class CloudtSecurityAutoConfiguration {

    @Bean
    public CurrentUserExtensionInterceptor currentUserExtensionInterceptor(ObjectProvider<CurrentUserExtension> userExtensionObjectProvider, UserDetailProvider userProvider) {
        return new CurrentUserExtensionInterceptor(userExtensionObjectProvider, userProvider);
    }
}
