/*
 * Supplies tenant organization ids: the current user's id from the security context, and a session
 * id that prefers the TenantOrgContext value and falls back to the user's.
 */
package com.dradanex.boot.tenant.client.support.impl;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.provider.TenantOrgProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

/**
 * 默认租户组织信息提供
 *
 */
public class DefaultTenantOrgProvider implements TenantOrgProvider {
    @Override
    public Long getCurrentTenantOrgId() {
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser == null) {
            return null;
        }
        return currentUser.getTenantOrgId();
    }

    @Override
    public Long getSessionTenantOrgId() {
        Boolean used = TenantOrgContext.isUseTenantOrg();
        // Only an explicit false disables the session id; a null flag counts as enabled.
        if (used != null && !used) {
            return null;
        }
        return ObjectUtil.defaultIfNull(TenantOrgContext.getTenantOrg(), getCurrentTenantOrgId());
    }
}
