package com.dradanex.boot.datasecurity.dpr.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleCacheService;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.provider.extend.SysBusinessObjectRpcService;
import com.dradanex.cloudt.system.service.RoleAppApiDataPermissionRpcService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

public class RoleDataPermissionRuleCacheServiceImpl implements RoleDataPermissionRuleCacheService {
    private static final Logger log = LoggerFactory.getLogger(RoleDataPermissionRuleCacheServiceImpl.class);

    private final RedisUtils redisUtils;
    private final RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService;
    private final SysBusinessObjectRpcService businessObjectRpcService;
    private final TaskExecutor executor;

    /*redis存储前缀*/
    public static final String TOKEN_PREFIX = "DRP_TOKEN_";
    public static final Integer REDIS_UTILS_TIME = 120;
    public static final Integer CACHE_MAXIMUM_SIZE = 3000;
    public static final Integer CACHE_EXPIRE_AFTER_WRITE = 5;

    private static final Cache<String, SysDprRoleApiRowColumnRuleDTO> TOKEN_DPR_LOCAL_CACHE = Caffeine.newBuilder()
            .maximumSize(CACHE_MAXIMUM_SIZE)
            // 设置元素在写入之后5分钟过期
            .expireAfterWrite(Duration.ofMinutes(CACHE_EXPIRE_AFTER_WRITE))
            .build();

    public RoleDataPermissionRuleCacheServiceImpl(RedisUtils redisUtils,
                                                  RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService,
                                                  SysBusinessObjectRpcService businessObjectRpcService,
                                                  TaskExecutor taskExecutor){
        this.redisUtils = redisUtils;
        this.roleAppApiDataPermissionRpcService = roleAppApiDataPermissionRpcService;
        this.businessObjectRpcService = businessObjectRpcService;
        this.executor = taskExecutor;
    }

    @Override
    public SysDprRoleApiRowColumnRuleDTO roleDataPermissionRuleRpc(String token) {
        try {
            // 获取数据权限信息
            ApiResult<SysDprRoleApiRowColumnRuleDTO> apiResult = roleAppApiDataPermissionRpcService.getRoleAppApiDataRulePermission();

            if (!apiResult.isSuccess()) {

                throw new BusinessException("远程调用获取角色数据权限异常：" + apiResult.getMsg());
            }

            if (apiResult.getData() == null) {
                log.debug("数据权限：当前token账号，没有任何数据权限配置。返回NULL。   data:{}", apiResult.getData());
                return null;
            }

            // 本地缓存保存
            this.tokenDprLocalCacheSave(token, apiResult.getData());

            if (apiResult.getData() != null) {
                // redis 缓存
                CompletableFuture.runAsync(() -> {
                    Boolean saveResult = this.tokenRedisCacheSave(token, apiResult.getData());
                    if (!saveResult) {
                        log.error("数据权限：用户数据权限Redis缓存失败，请尽快排查 data:{}", apiResult.getData());
                    } else {
                        log.debug("数据权限：Token redis缓存成功 data:{}", apiResult.getData());
                    }
                }, this.executor);

            } else {
                log.debug("数据权限：data数据空，跳过Redis缓存。");
            }
            return apiResult.getData();
        } catch (Exception e) {
            log.error("获取数据权限异常：{}", e.getMessage());
            throw new BusinessException("获取数据权限异常：{}" + e.getMessage());
        }
    }

    @Override
    public void tokenDprLocalCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        TOKEN_DPR_LOCAL_CACHE.put(token, roleRuleGroupDtoList);
    }

    @Override
    public Boolean tokenRedisCacheSave(String token, SysDprRoleApiRowColumnRuleDTO roleRuleGroupDtoList) {
        if (!redisUtils.set(TOKEN_PREFIX + token, roleRuleGroupDtoList, REDIS_UTILS_TIME, TimeUnit.MINUTES)) {
            log.error("数据权限：redis缓存权限信息失败 data:{}", roleRuleGroupDtoList);
            return false;
        }
        return true;
    }

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprLocalCache(String token) {
        SysDprRoleApiRowColumnRuleDTO permissions = TOKEN_DPR_LOCAL_CACHE.getIfPresent(token);
        if (permissions != null) {
            return Optional.of(permissions);
        } else {
            log.debug("数据权限：没有读取到本地缓存");
            return Optional.empty();
        }
    }

    @Override
    public Optional<SysDprRoleApiRowColumnRuleDTO> getTokenDprRedisCache(String token) {
        SysDprRoleApiRowColumnRuleDTO sysDprRoleApiRuleGroupDTOList =
                (SysDprRoleApiRowColumnRuleDTO) redisUtils.get(TOKEN_PREFIX + token);
        if (sysDprRoleApiRuleGroupDTOList != null) {
            // 保存到本地缓存
            tokenDprLocalCacheSave(token, sysDprRoleApiRuleGroupDTOList);
            return Optional.of(sysDprRoleApiRuleGroupDTOList);
        } else {
            log.debug("数据权限：没有读取到redis数据权限");
            return Optional.empty();
        }
    }

    /**
     * 根据操作CODE 获取业务操作信息
     * @param businessOperationCode 业务操作编码
     * @return 业务操作信息
     */
    @Override
    public SysBusinessOperationDTO getBusinessOperationByBusinessOperationCode(String businessOperationCode){
        SysBusinessOperationDTO operationDTO = null;
        try {
            operationDTO = CompletableFuture.supplyAsync(()
                    -> (SysBusinessOperationDTO)redisUtils.hget("system:businessOperation:all",businessOperationCode)).get();
        }catch (Exception e){
            throw new BusinessException("根据业务操作编码["+businessOperationCode+"]获取业务操作信息异常",e);
        }

        if(operationDTO != null){
            return operationDTO;
        }

        List<SysBusinessOperationDTO> queryResult = businessObjectRpcService.allOperation().computeData();
        if(CollUtil.isEmpty(queryResult)){
            return null;
        }
        for (SysBusinessOperationDTO sysBusinessOperationDTO: queryResult) {
            if (businessOperationCode.equals(sysBusinessOperationDTO.getOperationCode())) {
                return sysBusinessOperationDTO;
            }
        }
        return null;
    }
}
