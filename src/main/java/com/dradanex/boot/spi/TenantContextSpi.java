package com.dradanex.boot.spi;

import com.dradanex.cloudt.system.dto.SysTenantDTO;

/**
 * 租户上下文处理
 *
 */
public interface TenantContextSpi {
    /**
     * 设置租户
     *
     * @param tenant 租户信息
     */
    void onSetTenant(SysTenantDTO tenant);

    /**
     * 清除租户
     */
    void onClearTenant(SysTenantDTO tenant);
}
