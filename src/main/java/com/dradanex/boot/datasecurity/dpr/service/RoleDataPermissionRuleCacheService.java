package com.dradanex.boot.datasecurity.dpr.service;

import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.boot.model.dto.SysBusinessParamDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotBlank;

/**
 * token权限详情
 *
 */
public interface RoleDataPermissionRuleCacheService {


    /**
     *  缓存角色数据权限
     *
     *  key : STSToken值
     *  value : 角色接口数据权限规则配置
     * @param token redis缓存key值
     * @return 数据权限详情
     */
    SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token);

    /**
     * 添加数据权限信息到本地缓存
     * @param token local 缓存key STSToken
     * @param roleRuleGroupDtoList 权限信息
     */
    void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    /**
     * 添加数据权限信息到redis缓存
     * @param token redis缓存key值
     * @param roleRuleGroupDtoList 权限信息
     * @return 是否成功
     */
    Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    /**
     * 从本地缓存获取数据权限信息
     *
     * @param cacheKey local 缓存key STSToken值
     * @return SysDprRoleApiRowColumnRuleDTO
     */
    Optional<SysDprRoleApiRowColumnRuleDTO> getDprFromLocalCache(String cacheKey);

    /**
     * 从Redis缓存中获取数据权限信息
     *
     * @param cacheKey local 缓存key STSToken值
     * @return SysDprRoleApiRowColumnRuleDTO
     */
    Optional<SysDprRoleApiRowColumnRuleDTO> getDprFromRedisCache(String cacheKey);

    /**
     * 根据业务操作code获取业务操作信息
     *
     * @param businessOperationCode 业务操作code
     * @return 业务操作信息
     */
    SysBusinessOperationDTO getBusinessOperationByBusinessOperationCode(@NotBlank String businessOperationCode);

    /**
     * 根据业务对象code获取参数列表
     *
     * @param businessObjectCode 业务对象code
     * @return 参数列表
     */
    List<SysBusinessParamDTO> getBusinessParams(@NotBlank String businessObjectCode);

}
