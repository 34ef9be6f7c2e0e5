package com.dradanex.cloudt.system.constant;

/**
 * 租户类型
 */
public enum TenantType {
    /**
     * 运营机构
     */
    OPERATION
}
