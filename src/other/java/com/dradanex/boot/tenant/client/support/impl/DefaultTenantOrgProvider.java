/*
 * Supplies tenant-org ids from the thread's tenant-org context, falling back to a fixed 0.
 */
package com.dradanex.boot.tenant.client.support.impl;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.provider.TenantOrgProvider;

/**
 * <p>
 * <b>默认租户org数据隔离提供实现类</b>
 * </p>
 *
 */
public class DefaultTenantOrgProvider implements TenantOrgProvider {

    @Override
    public Long getCurrentTenantOrgId() {
        // 固定返回0
        return 0L;
    }

    @Override
    public Long getSessionTenantOrgId() {
        Boolean used = TenantOrgContext.isUseTenantOrg();
        if(used != null && !used) {
            return null;
        }

        // Null when use is switched off; otherwise the context id, or 0 when none is set.
        return ObjectUtil.defaultIfNull(TenantOrgContext.getTenantOrg(), getCurrentTenantOrgId());
    }
}
