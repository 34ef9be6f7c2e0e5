/*
 * Keeps two separate per-thread values: whether the tenant organization applies, and the current
 * tenant organization id. Each is set and cleared on its own. isUseTenantOrg returns null, not
 * false, when the flag was never set.
 */
package com.dradanex.boot.context;

/**
 * <p>Description: 租户机构上下文</p>
 *
 */
public final class TenantOrgContext {

    private TenantOrgContext() {
    }

    private static final ThreadLocal<Boolean> USE_TENANT_ORG = new ThreadLocal<>();
    private static final ThreadLocal<Long> TENANT_ORG_ID = new ThreadLocal<>();

    public static Boolean isUseTenantOrg() {
        return USE_TENANT_ORG.get();
    }

    public static void setUseTenantOrg(boolean use) {
        USE_TENANT_ORG.set(use);
    }

    public static void clearUseTenantOrg() {
        USE_TENANT_ORG.remove();
    }

    public static Long getTenantOrg() {
        return TENANT_ORG_ID.get();
    }

    public static void setTenantOrgId(Long tenantOrgId) {
        TENANT_ORG_ID.set(tenantOrgId);
    }

    public static void cleaTenantOrgId() {
        TENANT_ORG_ID.remove();
    }

}
