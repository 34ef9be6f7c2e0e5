/*
 * Holds per-thread tenant state: the current tenant, plus use-default and no-tenant flags. Each
 * value has its own set, get and clear methods, and nothing here links them.
 */
package com.dradanex.boot.context;

import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.springframework.util.Assert;

public class TenantSession {

    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> USE_DEFAULT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> NO_TENANT = new ThreadLocal<>();

    protected TenantSession() {
    }

    public static SysTenantDTO getCurrentTenant() {
        return CURRENT_TENANT.get();
    }

    /**
     * A null tenant fails Spring's Assert with IllegalArgumentException, so removal must go
     * through clearCurrentTenant.
     */
    public static void setCurrentTenant(SysTenantDTO tenant) {
        Assert.notNull(tenant, "当前租户信息为空");

        CURRENT_TENANT.set(tenant);
    }

    public static void clearCurrentTenant() {
        CURRENT_TENANT.remove();
    }

    /**
     * An unset flag reads as false, so callers need not set it first; only setUseDefault can make
     * this return true.
     */
    public static boolean getUseDefault() {
        Boolean val = USE_DEFAULT.get();
        return val != null && val;
    }

    public static void setUseDefault() {
        USE_DEFAULT.set(true);
    }

    public static void clearUseDefault() {
        USE_DEFAULT.remove();
    }

    public static void setNoTenant() {
        NO_TENANT.set(true);
    }

    public static boolean getNoTenant() {
        Boolean val = NO_TENANT.get();
        return val != null && val;
    }

    public static void clearNoTenant() {
        NO_TENANT.remove();
    }
}
