/*
 * Extends the default entity filter handler so that each session, after its user-related filters
 * are set up, also enables the Hibernate filter "filterByTenantId" with the current tenant id. It
 * returns early, leaving only the user filters, in four cases: tenancy is disabled, TenantSession
 * asks to skip tenant data, no tenant id can be found, or no entity defines that filter. The
 * tenant id comes from the session first and from TenantClientProvider second.
 */
package com.dradanex.boot.jpa.config.tenant;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.jpa.common.DefaultEntityFilterHandler;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Set;

import org.hibernate.Filter;
import org.hibernate.Session;
import org.hibernate.internal.SessionImpl;
import org.slf4j.Logger;

/**
 * 租户自定义过滤规则
 *
 * <p>
 * 实现逻辑：
 *   1、检测当前是否开启租户
 *   2、先获取session中的租户id，存在则使用；不存在则通过 TenantClientProvider 获取
 *   3、在获取租户ID后，判断是否定义了租户过滤器，未定义则不处理租户
 *   4、开启过滤器
 *
 * @see DefaultEntityFilterHandler
 */
public class TenantEntityFilterHandler extends DefaultEntityFilterHandler {

    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(TenantEntityFilterHandler.class);

    private final TenantClientProvider tenantClientProvider;

    public TenantEntityFilterHandler(UserDetailProvider userProvider, TenantClientProvider tenantClientProvider) {
        super(userProvider);
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public void enableFilter(SessionImpl session) {
        // Runs before every early return, so user filters apply even when tenant filtering is
        // skipped.
        super.enableFilter(session); // 设置用户相关

        // 租户未开启，直接退出逻辑
        if(!tenantClientProvider.enabledTenant()) {
            return;
        }

        // 无需加载租户数据
        if (TenantSession.getNoTenant()) {
            return;
        }

        // 先从session中获取，若获取不到则通过provider获取
        String tenantId = session.getTenantIdentifier();
        // A session opened without a tenant identifier falls back to the provider's current
        // tenant; if that tenant is null, tenantId stays null.
        if (tenantId == null) {
            SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
            if (tenant != null) {
                tenantId = tenant.getId().toString();
            }
        }

        // 获取不到租户id，直接退出逻辑
        if (tenantId == null) {
            return;
        }

        // 判断实体中是否定义 租户过滤器，如果没有定义，就不需要处理了
        Set filterNames = session.getSessionFactory().getDefinedFilterNames();
        // Hibernate rejects enabling a filter name that no mapping defines, so a missing
        // definition is treated as nothing to do.
        if (!filterNames.contains("filterByTenantId")) {
            return;
        }
        // 开启过滤器
        Filter filter = session.unwrap(Session.class).enableFilter("filterByTenantId");
        try {
            // The filter parameter is a long, so an id of "42" becomes 42L. A non-numeric id such
            // as "abc" is logged and rethrown as IllegalArgumentException, which propagates to the
            // caller.
            filter.setParameter("tenant_id", Long.parseLong(tenantId));
        } catch (NumberFormatException e) {
            logger.error("租户ID-{}应为Long类型", tenantId);
            throw new IllegalArgumentException("租户ID应为Long类型", e);
        }
    }
}
