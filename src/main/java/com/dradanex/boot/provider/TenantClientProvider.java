package com.dradanex.boot.provider;

import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;

/**
 * 租户客户端信息获取
 *
 */
public interface TenantClientProvider {
    /**
     * 是否启用租户
     *
     * @return 启用true 未启用false
     */
    boolean enabledTenant();

    /**
     * 获取当前登录租户
     *
     * @return 当前登录租户
     */
    SysTenantDTO getCurrentTenant();

    /**
     * 获取当前会话中存放的租户
     *
     * @return 当前会话中存放的租户
     */
    SysTenantDTO getSessionTenant();

    /**
     * 获取当租户
     *
     * @param tenantId 租户ID
     * @return 租户
     */
    SysTenantDTO getTenant(Long tenantId);

    /**
     * 通过租户CODE获取租户
     *
     * @param tenantCode 租户CODE
     * @return 租户
     */
    SysTenantDTO getTenantByCode(String tenantCode);

    /**
     * 获取全部租户信息
     *
     * @return 租户信息列表
     */
    List<SysTenantDTO> getAllTenants();

    /**
     * 从请求参数中获取租户信息 此处的请求可以是HTTP或MQTT等一些东西
     *
     * @return 租户信息
     */
    SysTenantDTO obtainTenantFromRequest();

    /**
     * 是否为默认访问域名
     * @return true or false
     */
    boolean isDefaultDomainRequest();

    /**
     * 清理缓存
     */
    default void clearCache() { }
}
