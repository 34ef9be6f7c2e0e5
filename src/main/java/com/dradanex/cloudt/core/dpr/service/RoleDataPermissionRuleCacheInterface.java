/*
 * Declares the storage and lookup operations for a token's role data-permission rules: one remote
 * fetch, plus save and read methods for a local tier and a Redis tier. Both read methods return an
 * empty Optional on a miss.
 */
package com.dradanex.cloudt.core.dpr.service;

import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.Optional;

public interface RoleDataPermissionRuleCacheInterface {

    // 数据权限：远程调用获取角色数据权限
    SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token);

    // 数据权限：Token下的api数据权限：本地缓存保存
    void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    // 数据权限：Token下的api数据权限：redis缓存保存
    Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList);

    // 数据权限：Token下的api数据权限：获取本地缓存
    Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprLocalCache(String token);

    // 数据权限：Token下的api数据权限：获取Redis缓存
    Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprRedisCache(String token);
}
