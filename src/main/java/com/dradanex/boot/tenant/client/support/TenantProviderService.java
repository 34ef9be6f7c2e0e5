package com.dradanex.boot.tenant.client.support;

import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;

/**
 * 租户服务：提供所有租户，一般由租户服务端远程提供
 */
@FunctionalInterface
public interface TenantProviderService {

    /**
     * @return 所有租户
     */
    ApiResult<List<SysTenantDTO>> allTenants();
}
