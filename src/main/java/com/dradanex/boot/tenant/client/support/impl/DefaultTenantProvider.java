/*
 * Resolves tenant records by id, code or domain through two cache levels. A local Caffeine cache
 * is keyed by lookup kind and value. Behind it sits the full tenant list, read from Redis under
 * one shared key, or else fetched from the remote service and written back to Redis. All lookups
 * funnel through queryAllTenants, which runs loads one at a time under a static lock. A failed or
 * empty load sets a short-lived local marker, and while it is present the remote call is skipped.
 * clearCache drops the local entries and the Redis key together.
 */
package com.dradanex.boot.tenant.client.support.impl;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.tenant.client.support.TenantProviderService;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.common.CloudtOptional;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.tenant.provider.TenantProvider;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.util.Assert;

/**
 * 默认的租户提供者
 */
public class DefaultTenantProvider implements TenantProvider {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(DefaultTenantProvider.class);
    private final TenantProviderService tenantProviderService;
    private final RedisUtils redisUtils;
    private final RedisWrapper redisWrapper;

    /**
     * 租户缓存
     */
    private final Cache<String, SysTenantDTO> tenantCache;
    /**
     * 查询失败缓存
     */
    private Cache<String, Boolean> queryFail = null;
    /**
     * 获取所有租户key
     */
    private static final String FAIL_KEY_ALL = "all";

    public DefaultTenantProvider(TenantProviderService tenantProviderService, RedisUtils redisUtils, RedisWrapper redisWrapper) {
        this.tenantProviderService = tenantProviderService;
        this.redisUtils = redisUtils;
        this.redisWrapper = redisWrapper;
        // Local entries are keyed as "id_5", "code_abc" or "domain_x", so one tenant can fill up
        // to three slots; at most 400 entries live for 30 minutes after being written.
        this.tenantCache = Caffeine.newBuilder()
                .maximumSize(400)
                .expireAfterWrite(Duration.ofMinutes(30))
                .build();
        // Holds only the "all" failure marker; for 20 minutes after a failed or empty load,
        // queryAllFromServer returns empty without calling the service.
        this.queryFail = Caffeine.newBuilder()
                .maximumSize(20)
                .expireAfterWrite(Duration.ofMinutes(20))
                .build();
    }

    @Override
    public Map<String, SysTenantDTO> getAllTenant() {
        List<SysTenantDTO> tenants = queryAllTenants();
        if (tenants.isEmpty()) {
            return Collections.emptyMap();
        } else {
            // Keys by id string; if two tenants share an id, the merge function keeps the first
            // one in list order.
            Map<String, SysTenantDTO> tenantMap = tenants.stream().collect(
                    Collectors.toMap(t -> t.getId().toString(), t -> t, (t1, t2) -> t1)
            );
            return Collections.unmodifiableMap(tenantMap);
        }
    }

    @Override
    public CloudtOptional<SysTenantDTO> getById(Long id) {
        Assert.notNull(id, "租户ID为空");

        // 默认数据源无租户信息
        if (id.longValue() == TenantConstant.DEFAULT_TENANT_ID.longValue()) {
            return CloudtOptional.empty();
        }

        // On a local miss the whole tenant list is loaded and scanned linearly; only a found
        // tenant is cached, so an unknown id goes through queryAllTenants on every call.
        SysTenantDTO tenant = tenantCache.getIfPresent("id_" + id);
        if (tenant != null) {
            return CloudtOptional.of(tenant);
        }

        List<SysTenantDTO> tenants = queryAllTenants();
        if (tenants.isEmpty()) {
            return CloudtOptional.empty();
        } else {
            tenant = tenants.stream().filter((t) -> t.getId().equals(id)).findFirst().orElse(null);
            if (tenant != null) {
                tenantCache.put("id_" + id, tenant);
            }
            return CloudtOptional.of(tenant);
        }
    }

    @Override
    public CloudtOptional<SysTenantDTO> getByCode(String code) {
        Assert.hasText(code, "租户编码为空");

        SysTenantDTO tenant = tenantCache.getIfPresent("code_" + code);
        if (tenant != null) {
            return CloudtOptional.of(tenant);
        }

        List<SysTenantDTO> tenants = queryAllTenants();
        if (tenants.isEmpty()) {
            return CloudtOptional.empty();
        } else {
            // Matching is exact and case-sensitive on tenantCode.
            tenant = tenants.stream().filter((t) -> code.equals(t.getTenantCode())).findFirst().orElse(null);
            if (tenant != null) {
                tenantCache.put("code_" + code, tenant);
            }
            return CloudtOptional.of(tenant);
        }
    }

    @Override
    public CloudtOptional<SysTenantDTO> getByDomain(String domain) {
        // domain is not checked for text; a null domain builds the key "domain_null".
        SysTenantDTO tenant = tenantCache.getIfPresent("domain_" + domain);
        if (tenant != null) {
            return CloudtOptional.of(tenant);
        }

        List<SysTenantDTO> tenants = queryAllTenants();
        if (tenants.isEmpty()) {
            return CloudtOptional.empty();
        } else {
            // A tenant matches when its main domain equals the request, or when the request equals
            // one entry of its comma-separated custom domains; the first tenant in list order
            // wins.
            tenant = tenants.stream().filter((t) -> {
                if (CharSequenceUtil.equals(t.getTenantDomain(), domain)) {
                    return true;
                }
                return delimiterMatch(t.getCustomDomain(), domain);
            }).findFirst().orElse(null);
            if (tenant != null) {
                tenantCache.put("domain_" + domain, tenant);
            }
            return CloudtOptional.of(tenant);
        }
    }

    @Override
    public void clearCache() {
        // The queryFail marker is left in place, so after a recent failure the next lookup still
        // skips the server until the marker expires.
        tenantCache.invalidateAll();
        String cacheKey = "cloudt_tenant:all";
        redisWrapper.apply(() -> {
            redisUtils.del(cacheKey);
            return null;
        }, null);
    }

    protected List<SysTenantDTO> queryAllFromServer() {
        if (queryFail.getIfPresent(FAIL_KEY_ALL) != null) {
            return Collections.emptyList();
        }

        ApiResult<List<SysTenantDTO>> queryTenantResult = null;
        // The no-tenant flag is set for the remote call and cleared afterwards only if the caller
        // had not already set it, so an enclosing no-tenant scope survives.
        boolean hasNoTenant = TenantSession.getNoTenant();
        TenantSession.setNoTenant();
        try {
            queryTenantResult = tenantProviderService.allTenants();
        } catch (Exception e) {
            logger.error("查询租户信息异常：", e);
            // Exceptions mark the failure here; for a non-success result, queryAllTenants sets the
            // marker when it sees the empty list.
            queryFail.put(FAIL_KEY_ALL, true);
            return Collections.emptyList();
        } finally {
            if (!hasNoTenant) {
                TenantSession.clearNoTenant();
            }
        }

        // A successful but empty list is returned and only warned about here; queryAllTenants
        // still marks it as a failure.
        if (queryTenantResult.isSuccess() && queryTenantResult.getData() != null) {
            if (queryTenantResult.getData().isEmpty()) {
                logger.warn("未查询到有效租户信息");
            }
            return queryTenantResult.getData();
        } else {
            logger.error("查询租户信息失败：{}", queryTenantResult.getMsg() + "；" + queryTenantResult.getErrorMsg());
            return Collections.emptyList();
        }
    }

    @SuppressWarnings("unchecked")
    protected List<SysTenantDTO> queryAllFromRedis() {
        String cacheKey = "cloudt_tenant:all";
        Map<String, SysTenantDTO> redisAll = null;
        try {
            // Redis errors are logged and treated as a miss, so loading falls through to the
            // server.
            redisAll = (Map<String, SysTenantDTO>) redisWrapper.apply(() -> redisUtils.get(cacheKey), null);
        } catch (Exception e) {
            logger.error("查询租户缓存失败：", e);
        }
        if (redisAll != null) {
            return new ArrayList<>(redisAll.values());
        }
        return Collections.emptyList();
    }

    private List<SysTenantDTO> queryAllTenants() {
        // Locks on the static constant, so loads from every instance of this class run one at a
        // time; threads that waited can then find the freshly written list in Redis.
        synchronized (FAIL_KEY_ALL) {
            List<SysTenantDTO> tenants = queryAllFromRedis();
            if (!tenants.isEmpty()) {
                return unmodified(tenants);
            }

            tenants = queryAllFromServer();
            if (tenants.isEmpty()) {
                // putIfAbsent leaves an existing marker untouched, so its 20-minute expiry is not
                // restarted.
                queryFail.asMap().putIfAbsent(FAIL_KEY_ALL, true);
                return Collections.emptyList();
            }

            // 写入缓存
            cacheToRedis(tenants);
            return unmodified(tenants);
        }
    }

    private void cacheToRedis(List<SysTenantDTO> tenants) {
        String cacheKey = "cloudt_tenant:all";
        // Stored as an id-keyed map with the first duplicate kept; queryAllFromRedis reads back
        // only the values, so list order after a Redis round trip can differ from the server's
        // order, which affects first-match lookups.
        Map<String, SysTenantDTO> tenantMap = tenants.stream().collect(
                Collectors.toMap(t -> t.getId().toString(), t -> t, (t1, t2) -> t1)
        );
        try {
            redisWrapper.apply(() -> {
                redisUtils.set(cacheKey, tenantMap);
                return null;
            }, null);
        } catch (Exception e) {
            logger.error("设置租户缓存失败：", e);
        }
    }

    /**
     * 以逗号分隔的字符串匹配
     *
     * @param delimiterStr 待匹配的分隔字符串
     * @param matcherStr   待匹配的字符串
     * @return true-匹配，false-未匹配
     */
    private boolean delimiterMatch(final String delimiterStr, final String matcherStr) {
        if (CharSequenceUtil.isBlank(delimiterStr)) {
            return false;
        }

        // Entries are not trimmed, so with "a.com, b.com" the request "b.com" does not match,
        // while " b.com" does.
        String[] delimiters = delimiterStr.split(",");
        for (final String delimiter : delimiters) {
            if (CharSequenceUtil.equals(delimiter, matcherStr)) {
                return true;
            }
        }

        return false;
    }

    private List<SysTenantDTO> unmodified(List<SysTenantDTO> tenants) {
        if (tenants.isEmpty()) {
            return Collections.emptyList();
        }

        // The DTOs are changed in place, and these are the objects later stored in the local
        // cache; a null appCodes becomes an empty set, so callers never see null.
        for (final SysTenantDTO tenant : tenants) {
            if (tenant.getAppCodes() == null) {
                tenant.setAppCodes(Collections.emptySet());
            } else {
                tenant.setAppCodes(Collections.unmodifiableSet(tenant.getAppCodes()));
            }
        }
        // The list is wrapped, not copied, so it is read-only for callers.
        return Collections.unmodifiableList(tenants);
    }
}
