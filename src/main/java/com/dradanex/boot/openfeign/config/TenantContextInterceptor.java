/*
 * Feign interceptor that sets or clears the X-Tenant-Id header on each outgoing request, based on
 * the tenant the provider reports for the current session.
 */
package com.dradanex.boot.openfeign.config;

import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * 租户信息传递拦截器
 */
class TenantContextInterceptor implements RequestInterceptor {

    private final TenantClientProvider tenantClientProvider;

    public TenantContextInterceptor(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public void apply(RequestTemplate template) {
        // When tenancy is disabled, or no session tenant exists, the header is removed so the
        // request carries none.
        if (!tenantClientProvider.enabledTenant()){
            template.removeHeader("X-Tenant-Id");
            return;
        }
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        if (tenant == null){
            // 租户不存在
            template.removeHeader("X-Tenant-Id");
            return;
        }
        template.header("X-Tenant-Id", tenant.getId().toString());
    }

}
