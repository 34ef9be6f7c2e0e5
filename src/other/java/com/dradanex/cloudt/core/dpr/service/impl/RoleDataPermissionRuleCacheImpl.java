/*
 * Keeps a two-tier cache of role data-permission rules keyed by token and fetches the rules
 * remotely on a miss. A remote fetch puts the result into a static Caffeine cache at once and into
 * Redis on a background task, so the caller does not wait for Redis. A Redis read copies the hit
 * back into the local cache. Local entries expire five minutes after writing and Redis entries
 * after 120 minutes, so a local miss can still be served from Redis within the longer window.
 */
package com.dradanex.cloudt.core.dpr.service.impl;

import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.exception.BusinessException;
import com.dradanex.cloudt.common.util.RedisUtils;
import com.dradanex.cloudt.context.threadpool.ThreadPoolHolder;
import com.dradanex.cloudt.core.dpr.service.RoleDataPermissionRuleCacheInterface;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.service.RoleAppApiDataPermissionRpcService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RoleDataPermissionRuleCacheImpl implements RoleDataPermissionRuleCacheInterface {
    private static final Logger log = LoggerFactory.getLogger(RoleDataPermissionRuleCacheImpl.class);
    private final RedisUtils redisUtils;
    private final RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService;
    // 数据权限：redis的token的key前缀
    public static final String TOKEN_PREFIX = "DRP_TOKEN_";
    /**
     * Lifetime of a Redis entry in minutes, as passed to redisUtils.set.
     */
    public static final Integer REDIS_UTILS_TIME = 120;
    /**
     * Upper bound on entries in the local Caffeine cache. These boxed Integer constants are not
     * compile-time constants, so they must stay textually above the static cache declaration
     * further down, which reads them during class initialization. Moved below it, they would still
     * be null and unboxing would throw.
     */
    public static final Integer CACHE_MAXIMUM_SIZE = 3000;
    /**
     * Minutes after a put before a local entry expires; each put restarts the timer, including the
     * write-back from a Redis hit.
     */
    public static final Integer CACHE_EXPIRE_AFTER_WRITE = 5;

    public RoleDataPermissionRuleCacheImpl(RedisUtils redisUtils,
                                           RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService) {
        this.redisUtils = redisUtils;
        this.roleAppApiDataPermissionRpcService = roleAppApiDataPermissionRpcService;
    }

    @Override
    public SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token) {
        // Any exception in this block, including the BusinessException thrown for an unsuccessful
        // result, is caught below and rethrown as a new BusinessException that carries only the
        // message.
        try {
            ApiResult<SysDprRoleApiRowColumnRuleDTO> apiResult = roleAppApiDataPermissionRpcService.getRoleAppApiDataRulePermission();
            if (!apiResult.isSuccess()) {
                throw new BusinessException("远程调用获取角色数据权限异常：" + apiResult.getMsg());
            }
            // With no rules for this account nothing is cached, so every later lookup for the same
            // token misses both tiers and calls the remote service again.
            if (apiResult.getData() == null) {
                log.debug("数据权限：当前token账号，没有任何数据权限配置。返回NULL。   token:{},data:{}", token, apiResult.getData());
                return null;
            }
            // The local save runs synchronously, so the value is cached before the method returns.
            // The Redis save below runs on another thread; its failure is only logged and the data
            // is still returned.
            tokenDprLocalCacheSave(token, apiResult.getData());
            if (apiResult.getData() != null) {
                CompletableFuture.runAsync(() -> {
                    if (!tokenRedisCacheSave(token, apiResult.getData())) {
                        log.error("数据权限：用户数据权限Redis缓存失败，请尽快排查 token:{},data:{}", token, apiResult.getData());
                    } else {
                        log.debug("数据权限：Token redis缓存成功 token:{},data:{}", token, apiResult.getData());
                    }
                }, createExecutor());
            } else {
                log.debug("数据权限：data数据空，跳过Redis缓存。");
            }
            return apiResult.getData();
        } catch (Exception e) {
            log.error("获取数据权限异常：{}", e.getMessage());
            throw new BusinessException("获取数据权限异常：{}" + e.getMessage());
        }
    }

    /**
     * Supplies the executor for the background Redis save in roleDataPermissionRuleRpc and is
     * requested from ThreadPoolHolder on each remote fetch.
     */
    private Executor createExecutor() {
        return ThreadPoolHolder.createThreadPool("RoleDataPermission-", 8, 64);
    }

    @Override
    public void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        // Replaces any existing entry for the token and restarts its five-minute expiry.
        TOKEN_DPR_LOCAL_CACHE.put(token, roleRuleGroupDtoList);
    }

    @Override
    public Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        // Stores under TOKEN_PREFIX plus the token, so token abc is kept as DRP_TOKEN_abc for 120
        // minutes. A false result from redisUtils.set becomes false here rather than an exception.
        if (!redisUtils.set(TOKEN_PREFIX + token, roleRuleGroupDtoList, REDIS_UTILS_TIME, TimeUnit.MINUTES)) {
            log.error("数据权限：redis缓存权限信息失败 token:{}  -  data:{}", token, roleRuleGroupDtoList);
            return false;
        }
        return true;
    }

    /**
     * 数据权限：设置动态token本地缓存
     */
    private static final Cache<String, SysDprRoleApiRowColumnRuleDTO> TOKEN_DPR_LOCAL_CACHE = Caffeine.newBuilder()
            .maximumSize(CACHE_MAXIMUM_SIZE)
            .expireAfterWrite(Duration.ofMinutes(CACHE_EXPIRE_AFTER_WRITE))
            .build();

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprLocalCache(String token) {
        // 缓存命中返回
        SysDprRoleApiRowColumnRuleDTO permissions = TOKEN_DPR_LOCAL_CACHE.getIfPresent(token);
        // getIfPresent returns null for a token never stored and also for one whose entry expired
        // or was evicted, so each of these cases yields an empty Optional.
        if (permissions != null) {
            return Optional.of(permissions);
        }
        log.debug("数据权限：没有读取到本地缓存 ：" + token);
        return Optional.empty(); // 读取不到权限信息时返回空
    }

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprRedisCache(String token) {
        // The cast assumes the value was written by tokenRedisCacheSave; a value of another type
        // under the same key fails with ClassCastException.
        SysDprRoleApiRowColumnRuleDTO sysDprRoleApiRuleGroupDTOList = (SysDprRoleApiRowColumnRuleDTO) redisUtils.get(TOKEN_PREFIX + token);
        // 判断返回值
        if (sysDprRoleApiRuleGroupDTOList != null) {
            // Copying the hit back lets the next lookup within five minutes be served locally,
            // without a Redis round trip.
            tokenDprLocalCacheSave(token, sysDprRoleApiRuleGroupDTOList); // 回写本地缓存
            return Optional.of(sysDprRoleApiRuleGroupDTOList);
        }
        log.debug("数据权限：没有读取到redis数据权限" + token);
        return Optional.empty(); // 读取不到权限信息时返回空
    }

}
