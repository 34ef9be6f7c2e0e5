/*
 * Keeps per-token data-permission rules in two caches: a static Caffeine cache shared by every
 * instance, which holds up to 3000 entries for 5 minutes after each write, and Redis, where
 * entries last 120 minutes. roleDataPermissionRuleRpc fetches the rules by RPC, stores them
 * locally at once and writes them to Redis on the task executor. A Redis read that hits also
 * refills the local cache. Business operations and business-object parameters are read from Redis
 * hashes, and an RPC is used when the hash has no entry.
 */
package com.dradanex.boot.datasecurity.dpr.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleCacheService;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.model.dto.SysBusinessObjectDTO;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.boot.model.dto.SysBusinessParamDTO;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.util.ObjUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.provider.extend.SysBusinessObjectRpcService;
import com.dradanex.cloudt.system.service.RoleAppApiDataPermissionRpcService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.core.task.TaskExecutor;

/**
 * token 数据权限
 *
 */
@SuppressWarnings({"AlibabaClassNamingShouldBeCamel"})
public class RoleDataPermissionRuleCacheServiceImpl implements RoleDataPermissionRuleCacheService {

    private static final Logger logger  = CloudtBootLoggerFactory.SECURITY_DATA
            .getLogger(RoleDataPermissionRuleCacheServiceImpl.class);

    /**
     * redis
     */
    private final RedisUtils redisUtils;

    /**
     * 远程调用 获取管理端数据权限
     */
    private final RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService;

    /**
     * 管理端获取配置的业务操作信息
     */
    private final SysBusinessObjectRpcService businessObjectRpcService;

    /**
     * 异步线程
     */
    private final TaskExecutor executor;

    /**
     * token redis 缓存前缀
     */
    public static final String TOKEN_PREFIX = "DRP_TOKEN_";

    /**
     * token redis 缓存时间（分钟）
     */
    public static final Integer REDIS_UTILS_TIME = 2*60;

    /**
     * 本地缓存最大存储key值
     */
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    public static final Integer CACHE_MAXIMUM_SIZE = 3000;

    /**
     * 缓存有效时间（分钟），写入/更新开始后计时
     */
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    public static final Integer CACHE_EXPIRE_AFTER_WRITE = 5;



    /**
     * 本地缓存token数据权限详情
     * String : token       key
     * SysDprRoleApiRowColumnRuleDTO      Object 权限最终详情
     */
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static final Cache<String, SysDprRoleApiRowColumnRuleDTO> TOKEN_DPR_LOCAL_CACHE = Caffeine.newBuilder()
            .maximumSize(CACHE_MAXIMUM_SIZE)
            .expireAfterWrite(Duration.ofMinutes(CACHE_EXPIRE_AFTER_WRITE))
            .build();


    public RoleDataPermissionRuleCacheServiceImpl(RedisUtils redisUtils,
                                                  RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService,
                                                  SysBusinessObjectRpcService businessObjectRpcService,
                                                  TaskExecutor taskExecutor) {
        this.redisUtils = redisUtils;
        this.roleAppApiDataPermissionRpcService = roleAppApiDataPermissionRpcService;
        this.businessObjectRpcService = businessObjectRpcService;
        this.executor = taskExecutor;
    }


    // The token is not sent to the RPC; it serves only as the key under which the fetched rules
    // are cached.
    @Override
    public SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token) {
        try {
            ApiResult<SysDprRoleApiRowColumnRuleDTO> apiResult =
                    roleAppApiDataPermissionRpcService.getDataRulePermission();
            // This exception is caught by the handler below and thrown again as a new
            // BusinessException whose message contains this one.
            if (!apiResult.isSuccess()){
                throw new BusinessException("远程调用获取角色数据权限异常："+apiResult.getMsg());
            }

            // A null result returns null and caches nothing, so the next call for the same token
            // makes the RPC again.
            if (apiResult.getData() == null) {
                logger.debug("数据权限：当前token账号，没有任何数据权限配置。返回NULL。   data:{}", apiResult.getData());
                return null;
            }
            // 本地缓存token数据权限详细
            tokenDprLocalCacheSave(token,apiResult.getData());

            // The Redis write runs on the executor, so this method does not wait for it, and a
            // failed write is only logged.
            if ( apiResult.getData() != null) {
                // 异步redis缓存 token，权限详细
                CompletableFuture.runAsync(() -> {
                    //异步缓存到redis当中
                    if (!tokenRedisCacheSave(token, apiResult.getData())){
                        logger.error("数据权限：用户数据权限Redis缓存失败，请尽快排查 data:{}", apiResult.getData());
                    } else {
                        logger.debug("数据权限：Token redis缓存成功 data:{}", apiResult.getData());
                    }
                },executor);
            }else {
                logger.debug("数据权限：data数据空，跳过Redis缓存。");
            }

            // The rules are returned even if the Redis write has not finished yet; the local cache
            // already holds them.
            return  apiResult.getData();

        }catch (Exception e){
            // Every exception from the block, including the one thrown above, is logged and
            // replaced by a BusinessException that carries only its message.
            logger.error("获取数据权限异常：",e);
            throw new BusinessException("获取数据权限异常："+e.getMessage());
        }

    }

    //token存储本地缓存
    @Override
    public void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        // A put replaces any earlier entry for the token and restarts its 5-minute expiry.
        TOKEN_DPR_LOCAL_CACHE.put(token,roleRuleGroupDtoList);
    }

    @Override
    public Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        // For example, token "abc" is stored under "DRP_TOKEN_abc" for 2*60 = 120 minutes. That is
        // longer than the 5-minute local entry, so Redis can still serve it after the local entry
        // expires.
        if (!redisUtils.set(TOKEN_PREFIX + token,roleRuleGroupDtoList,REDIS_UTILS_TIME, TimeUnit.MINUTES)){
            logger.error("数据权限：redis缓存权限信息失败 data:{}", roleRuleGroupDtoList);
            return false;
        }
        return true;
    }

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getDprFromLocalCache(String cacheKey) {
        SysDprRoleApiRowColumnRuleDTO permissions =
                TOKEN_DPR_LOCAL_CACHE.getIfPresent(cacheKey);
        if (permissions !=null){
            return Optional.of(permissions);
        }
        logger.debug("数据权限：没有读取到本地缓存");
        return Optional.empty();
    }

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getDprFromRedisCache(String cacheKey) {
        // The cast assumes the value was stored by tokenRedisCacheSave under the same prefixed
        // key.
        SysDprRoleApiRowColumnRuleDTO sysDprRoleApiRuleGroupDTOList =
                (SysDprRoleApiRowColumnRuleDTO) redisUtils.get(TOKEN_PREFIX + cacheKey);

        // A hit is also copied into the local cache, so lookups over the next 5 minutes do not
        // need Redis.
        if (sysDprRoleApiRuleGroupDTOList!=null){
            //同时缓存到本地
            tokenDprLocalCacheSave(cacheKey, sysDprRoleApiRuleGroupDTOList);
            return Optional.of(sysDprRoleApiRuleGroupDTOList);
        }

        logger.debug("数据权限：没有读取到redis数据权限");
        return Optional.empty();
    }

    @Override
    public SysBusinessOperationDTO getBusinessOperationByBusinessOperationCode(String businessOperationCode) {

        SysBusinessOperationDTO operationDTO = null;
        try {
            // supplyAsync without an executor runs on the common fork-join pool, and get() blocks
            // until it finishes. The lookup is therefore synchronous for the caller, and any
            // failure becomes a BusinessException that keeps the cause.
            operationDTO = CompletableFuture.supplyAsync(() -> {
                return (SysBusinessOperationDTO) redisUtils.hget(
                        "system:businessOperation:all", businessOperationCode);
            }).get();
        } catch (Exception e) {
            throw new BusinessException("根据业务操作编码[" + businessOperationCode + "]获取业务操作信息异常", e);
        }
        if (operationDTO != null) {
            return operationDTO;
        }
        // 如果缓存中没有，则进行远程调用查询
        List<SysBusinessOperationDTO> queryResult = businessObjectRpcService.allOperation().computeData();
        // On a miss, every operation is fetched by RPC and scanned in turn. The result is not
        // written back to Redis, so each miss repeats the RPC.
        if (CollUtil.isEmpty(queryResult)) {
            return null;
        }

        for (SysBusinessOperationDTO sysBusinessOperationDTO : queryResult) {
            // The interface marks the code as @NotBlank; a null code would throw a
            // NullPointerException here.
            if (businessOperationCode.equals(sysBusinessOperationDTO.getOperationCode())) {
                return sysBusinessOperationDTO;
            }
        }

        // The code matched no operation from the RPC list, so the result is null.
        return null;
    }

    @Override
    public List<SysBusinessParamDTO> getBusinessParams(String businessObjectCode) {
        SysBusinessObjectDTO businessObjectDTO = null;
        try {
            // Uses the same blocking Redis hash read as the operation lookup, keyed by the
            // business object code.
            businessObjectDTO = CompletableFuture.supplyAsync(() -> {
                return (SysBusinessObjectDTO) redisUtils.hget(
                        "system:businessObject:all", businessObjectCode);
            }).get();
        } catch (Exception e) {
            throw new BusinessException("根据业务对象编码[" + businessObjectCode + "]获取业务对象信息异常", e);
        }

        if (businessObjectDTO != null) {
            // A null parameter list becomes an empty list, so a found object never yields null.
            return ObjUtil.defaultIfNull(businessObjectDTO.getParamList(), Collections.emptyList());
        }
        // 如果缓存中没有，则进行远程调用查询
        businessObjectDTO = businessObjectRpcService.getBusinessObjectDetail(businessObjectCode).computeData();
        if (businessObjectDTO == null) {
            // An unknown object code is logged and gives an empty list rather than an exception.
            logger.warn("未查询到业务对象信息：{}", businessObjectCode);
            return Collections.emptyList();
        }
        return ObjUtil.defaultIfNull(businessObjectDTO.getParamList(), Collections.emptyList());
    }
}
