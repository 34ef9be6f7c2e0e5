package com.dradanex.boot.constant;

/**
 * 租户常量
 */
public interface TenantConstant {

    /**
     * 默认租户（无租户、公共数据）的ID
     */
    Long DEFAULT_TENANT_ID = -1L;
}
