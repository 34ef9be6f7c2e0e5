package com.dradanex.cloudt.core.annotation.common;

public enum TenantIsolateType {
    DEFAULT("默认"),TENANT("租户"), TENANT_USER("租户用户"), NONE("无租户");

    private final String description;

    TenantIsolateType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
