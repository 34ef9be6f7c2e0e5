package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.threadpool.common.ContextTransfer;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

/**
 * 向线程池中的任务传递当前租户
 */
public class TenantContextTransfer implements ContextTransfer<SysTenantDTO> {

    private final TenantClientProvider tenantClientProvider;

    public TenantContextTransfer(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public SysTenantDTO getContext() {
        return tenantClientProvider.getSessionTenant();
    }

    @Override
    public void setContext(SysTenantDTO context) {
        if (context != null) {
            TenantContextHolder.setCurrentTenant(context);
        }
    }

    @Override
    public void clearContext() {
        TenantContextHolder.clearCurrentTenant();
    }
}
