package com.dradanex.cloudt.system.service;

import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

/**
 * 管理端（cloudt-system）提供的角色数据权限服务
 */
public interface RoleAppApiDataPermissionRpcService {

    /**
     * 获取当前用户的行、列数据权限
     *
     * @return 数据权限，没有配置时为空
     */
    ApiResult<SysDprRoleApiRowColumnRuleDTO> getDataRulePermission();
}
