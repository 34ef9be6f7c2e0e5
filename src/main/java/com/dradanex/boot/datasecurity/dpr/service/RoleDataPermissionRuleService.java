package com.dradanex.boot.datasecurity.dpr.service;

import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

public interface RoleDataPermissionRuleService {

    /**
     * 获取匹配的数据权限规则信息
     *
     * @return com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO
     */
    SysDprRoleApiRowColumnRuleDTO getMatchedDataPermission();

    /**
     * 获取原始的数据权限规则信息
     *
     * @return com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO
     */
    SysDprRoleApiRowColumnRuleDTO getOriginalDataPermission();

    /**
     * 匹配数据权限集合，并设置匹配对象
     *
     * @param token token
     * @param apiCode apiCode
     * @param rule rule
     * @return com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO
     */
    SysDprRoleApiRowColumnRuleDTO matchDataPermission(SysDprRoleApiRowColumnRuleDTO rule, String token, String apiCode);
}
