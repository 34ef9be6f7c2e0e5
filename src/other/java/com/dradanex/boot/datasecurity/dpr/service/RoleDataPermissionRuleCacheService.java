package com.dradanex.boot.datasecurity.dpr.service;

import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.Optional;

import javax.validation.constraints.NotBlank;

public interface RoleDataPermissionRuleCacheService {

    /**
     * 获取远程对应token数据规则权限配置
     *
     * @param token token
     * @return com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO
     */
    SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token);

    /**
     * 本地缓存保存数据权限缓存
     *
     * @param token token
     * @param roleRuleGroupDtoList roleRuleGroupDtoList
     */
    void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    /**
     * redis缓存保存数据权限缓存
     *
     * @param token token
     * @param roleRuleGroupDtoList roleRuleGroupDtoList
     * @return java.lang.Boolean
     */
    Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    /**
     * 获取本地缓存
     *
     * @param token token
     * @return java.util.Optional<com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO>
     */
    Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprLocalCache(String token);

    /**
     * 获取redis缓存
     *
     * @param token token
     * @return java.util.Optional<com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO>
     */
    Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprRedisCache(String token);

    /**
     * 根据操作CODE 获取业务操作信息
     * @param businessOperationCode 业务操作编码
     * @return 业务操作信息
     */
    SysBusinessOperationDTO getBusinessOperationByBusinessOperationCode(@NotBlank String businessOperationCode);
}
