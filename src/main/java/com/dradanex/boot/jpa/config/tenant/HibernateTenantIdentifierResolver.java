package com.dradanex.boot.jpa.config.tenant;

import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * Hibernate的当前租户：会话租户（TenantClient#getSessionTenant），没有时为默认租户，不返回null
 */
public class HibernateTenantIdentifierResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        // 会话租户：@TenantTransaction等切换的租户（TenantSession）优先，其次为当前租户
        SysTenantDTO tenant = TenantClient.getSessionTenant();
        return (tenant == null || tenant.getId() == null ? TenantConstant.DEFAULT_TENANT_ID : tenant.getId()).toString();
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }
}
