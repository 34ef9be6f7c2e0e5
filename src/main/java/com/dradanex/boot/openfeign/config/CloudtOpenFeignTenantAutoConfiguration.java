/*
 * Registers the tenant header interceptor only when the tenant condition holds, passing it the
 * TenantClientProvider bean that Spring injects.
 */
package com.dradanex.boot.openfeign.config;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.provider.TenantClientProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnTenant
class CloudtOpenFeignTenantAutoConfiguration {

    /**
     * 租户信息传递拦截器
     * @return {@link TenantContextInterceptor}
     */
    @Bean
    public TenantContextInterceptor tenantContextInterceptor(TenantClientProvider clientProvider) {
        return new TenantContextInterceptor(clientProvider);
    }

}
