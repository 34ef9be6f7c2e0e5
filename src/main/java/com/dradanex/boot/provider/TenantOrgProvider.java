package com.dradanex.boot.provider;

/**
 * 租户组织信息获取
 *
 */
public interface TenantOrgProvider {
    /**
     * 获取当前登录租户组织
     * @return 当前登录租户组织ID
     */
    Long getCurrentTenantOrgId();

    /**
     * 获取当前会话中存放的租户组织
     * @return 租户组织ID
     */
    Long getSessionTenantOrgId();
}
