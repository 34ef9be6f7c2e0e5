package com.dradanex.boot.tenant.client.common;

import com.dradanex.cloudt.common.common.CloudtOptional;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Map;

/**
 * 租户提供者
 *
 */
public interface TenantProvider {

    /**
     * 获取所有租户
     * @return 所有租户
     */
    Map<String, SysTenantDTO> getAllTenant();

    /**
     * 通过ID获取租户
     * @param id 租户ID
     * @return 租户详细
     */
    CloudtOptional<SysTenantDTO> getById(Long id);

    /**
     * 通过Code获取租户
     * @param code 租户Code
     * @return 租户详细
     */
    CloudtOptional<SysTenantDTO> getByCode(String code);

    /**
     * 通过域名获取租户
     * @param domain 租户域名
     * @return 租户详细
     */
    CloudtOptional<SysTenantDTO> getByDomain(String domain);

    default void clearCache() {}
}
