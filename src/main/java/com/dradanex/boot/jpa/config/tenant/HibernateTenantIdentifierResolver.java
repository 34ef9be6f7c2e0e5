package com.dradanex.boot.jpa.config.tenant;

import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * Hibernate的当前租户：会话中的租户，没有时为默认租户
 */
public class HibernateTenantIdentifierResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        return (tenant == null || tenant.getId() == null ? TenantConstant.DEFAULT_TENANT_ID : tenant.getId()).toString();
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }
}
