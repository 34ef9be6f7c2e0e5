/*
 * Registers a Feign request interceptor, built from the injected TenantClientProvider, that puts
 * the session tenant id on outgoing calls, with the whole configuration gated by
 * @ConditionalOnTenant.
 */
package com.dradanex.boot.openfeign;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.openfeign.interceptor.TenantContextInterceptor;
import com.dradanex.boot.provider.TenantClientProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnTenant
class CloudtOpenFeignTenantAutoConfiguration {

    @Bean
    public TenantContextInterceptor tenantContextInterceptor(TenantClientProvider clientProvider) {
        return new TenantContextInterceptor(clientProvider);
    }
}
