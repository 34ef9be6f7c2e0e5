/*
 * Sets or clears the X-Tenant-Id header on each outgoing Feign request, based on the provider's
 * tenant switch and then on the current session tenant.
 */
package com.dradanex.boot.openfeign.interceptor;

import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class TenantContextInterceptor implements RequestInterceptor {

    private final static String X_TENANT_ID = "X-Tenant-Id";

    private final TenantClientProvider tenantClientProvider;

    public TenantContextInterceptor(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public void apply(RequestTemplate template) {
        // Removing the header, rather than just returning, drops any value already placed on the
        // template, so no stale tenant id is forwarded while tenancy is off.
        if (!tenantClientProvider.enabledTenant()) {
            template.removeHeader(X_TENANT_ID);
            return;
        }
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        if (tenant == null) {
            template.removeHeader(X_TENANT_ID);
            return;
        }
        // The header value is the id's toString form, so an id of 42 is sent as "42".
        template.header(X_TENANT_ID, tenant.getId().toString());
    }
}
