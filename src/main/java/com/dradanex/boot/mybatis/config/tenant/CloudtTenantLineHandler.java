/*
 * Acts as the MyBatis-Plus tenant line handler, which decides for each table whether the tenant
 * condition is left out and supplies the tenant id value for it. The condition is skipped when
 * tenant support is off, when the session is marked as having no tenant, or when the isolation
 * strategy is not field-based. Otherwise the id comes from the session tenant.
 */
package com.dradanex.boot.mybatis.config.tenant;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

public class CloudtTenantLineHandler implements TenantLineHandler {

    private final TenantClientProperties props;

    private final TenantClientProvider tenantClientProvider;

    public CloudtTenantLineHandler(final TenantClientProperties props,
                                   final TenantClientProvider tenantClientProvider) {
        this.props = props;
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public boolean ignoreTable(String tableName) {
        // 租户未启用
        boolean enabled = tenantClientProvider.enabledTenant();
        // Returning true leaves the table without a tenant condition.
        if (!enabled) {
            return true;
        }
        // 获取是否指定租户标识
        boolean noTenant = TenantSession.getNoTenant();
        if (noTenant) {
            return true;
        }
        // 是否字段隔离
        return TenantIsolateStrategy.FIELD != props.getIsolateStrategy();
    }

    @Override
    public Expression getTenantId() {
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        // If there is no session tenant or it has no id, the value falls back to -1 instead of
        // null.
        return new LongValue(tenant == null || tenant.getId() == null ? -1 : tenant.getId());
    }

}
