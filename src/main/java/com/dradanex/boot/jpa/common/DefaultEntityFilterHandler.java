/*
 * Enables the Hibernate filter "filterByTenantOrgId" on a session and binds its tenant_org_id
 * parameter. The id is taken from TenantOrgContext first and from the current user second. Nothing
 * is enabled when tenant-org filtering is switched off in the context, or when no id can be found.
 */
package com.dradanex.boot.jpa.common;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Objects;

import org.hibernate.Filter;
import org.hibernate.Session;
import org.hibernate.internal.SessionImpl;
import org.slf4j.Logger;

public class DefaultEntityFilterHandler implements EntityFilterHandler {

    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(DefaultEntityFilterHandler.class);

    /**
     * May be null; enableFilter then relies on TenantOrgContext alone.
     */
    private final UserDetailProvider userProvider;

    public DefaultEntityFilterHandler(UserDetailProvider userProvider) {
        this.userProvider = userProvider;
    }

    /**
     * 通过hibernate的filter机制来实现多租户的自动过滤
     *
     * @param session hibernate的session
     */
    @Override
    public void enableFilter(SessionImpl session) {
        //1.未设置时默认启用租户组织过滤
        Boolean isUseTenantOrg = ObjectUtil.defaultIfNull(TenantOrgContext.isUseTenantOrg(), true);
        // Only an explicit false disables filtering; a null flag counts as enabled.
        if (!isUseTenantOrg) {
            return;
        }

        //2.获取tenantOrgId，为空则返回
        Long tenantOrgId = TenantOrgContext.getTenantOrg();
        if (Objects.isNull(tenantOrgId)) {
            //登录用户获取租户
            GeneralUserDetails currentUser = userProvider == null ? null : userProvider.currentUser();
            if (currentUser != null) {
                tenantOrgId = currentUser.getTenantOrgId();
            }
        }
        // When no id is found, the session's filter state stays as it was.
        if (Objects.isNull(tenantOrgId)) {
            return;
        }

        //3.启用filter，并设置参数
        Filter filter = session.unwrap(Session.class).enableFilter("filterByTenantOrgId");
        filter.setParameter("tenant_org_id", tenantOrgId);
    }
}
