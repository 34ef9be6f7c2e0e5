/*
 * Lists the tenant data isolation levels, from default through same-tenant to same-tenant-and-user
 * visibility, each carrying a display label returned by getDescription.
 */
package com.dradanex.cloudt.core.annotation.common;

/**
 * 租户数据隔离类型
 *
 */
public enum TenantIsolateType {

    /**
     * 默认
     */
    DEFAULT("默认"),
    /**
     * 租户隔离，即数据只有在同一租户才可见
     */
    TENANT("租户"),
    /**
     * 租户用户隔离，即数据只有在同一租户、同一用户时才可见
     */
    TENANT_USER("租户用户");

    private final String description;

    TenantIsolateType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
