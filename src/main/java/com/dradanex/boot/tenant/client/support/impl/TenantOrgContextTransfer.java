package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.threadpool.common.ContextTransfer;

/**
 * 向线程池中的任务传递当前租户组织
 */
public class TenantOrgContextTransfer implements ContextTransfer<Long> {

    @Override
    public Long getContext() {
        return TenantOrgContext.getTenantOrg();
    }

    @Override
    public void setContext(Long context) {
        if (context != null) {
            TenantOrgContext.setTenantOrgId(context);
        }
    }

    @Override
    public void clearContext() {
        TenantOrgContext.cleaTenantOrgId();
    }
}
