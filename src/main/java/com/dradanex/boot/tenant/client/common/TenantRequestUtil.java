/*
 * Resolves which tenant a servlet request belongs to, trying the authenticated user, then the
 * X-Tenant-Id header, then an X-Tenant-Code header limited by the authorized client's tenant
 * codes, and finally the request's sub-domain. The configuration, tenant provider and Redis
 * wrapper live in static fields that are fetched from the Spring context on first use and kept
 * afterwards. Header and domain lookups run inside the Redis wrapper's apply call, and any
 * exception raised there is rethrown as one normalized failure.
 */
package com.dradanex.boot.tenant.client.common;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.NumberUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.AuthorizedClient;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.ValidateUtil;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.common.CloudtOptional;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 请求租户解析工具类
 *
 */
public class TenantRequestUtil {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantRequestUtil.class);
    /**
     * Static caches filled lazily by the getters below; they stay null until first use, so callers
     * should go through the getters.
     */
    private static TenantClientProperties clientProperties;
    private static TenantProvider tenantProvider;
    private static RedisWrapper tenantRedisWrapper;

    protected TenantRequestUtil() {
    }

    /**
     * 从请求中获取请求域名
     *
     * @param request 请求
     * @return 请求的租户域名
     */
    public static String obtainTenantDomain(HttpServletRequest request) {
        String url = HttpServletUtil.obtainDomain(request);

        // 去除配置的租户默认域名，得到子域名
        String defaultDomain = getClientProperties().getTenantDomain();
        // Without a configured tenant domain the full host is kept as the candidate.
        if (StringUtils.hasText(defaultDomain)) {
            url = filterChildDomain(url, defaultDomain);
        }

        // 是否是IP
        if (ValidateUtil.isIp(url)) {
            return null;
        }
        return url;
    }

    /**
     * 从请求中获取租户，获取优先级：
     * 1. 认证用户信息中的租户
     * 2. 请求头中的租户ID
     * 3. 请求头中的租户编码（受授权客户端的租户限制）
     * 4. 配置了租户域名时，按请求域名解析租户
     *
     * @param request 请求
     * @return 租户
     */
    public static SysTenantDTO obtainTenant(HttpServletRequest request) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // An authenticated user's tenant wins outright, skipping the header checks, the domain
        // check and the Redis wrapper.
        if (user != null && user.getTenant() != null) {
            return user.getTenant();
        }

        try {
            // The header and domain resolution runs as the supplier passed to the Redis wrapper's
            // apply, with null as its second argument.
            return getTenantRedisWrapper().apply(() -> {
                String tenantId = request.getHeader("X-Tenant-Id");
                // Any non-blank X-Tenant-Id ends resolution in this branch: the code and domain
                // fallbacks are never tried, even when the id is rejected.
                if (StringUtils.hasText(tenantId)) {
                    // The default tenant id and non-numeric values such as "abc" yield null
                    // instead of a lookup.
                    if (!TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantId) && NumberUtil.isLong(tenantId)) {
                        // 非默认租户时使用请求租户ID
                        CloudtOptional<SysTenantDTO> byId = getTenantProvider().getById(Long.parseLong(tenantId));
                        SysTenantDTO tenantById = byId.orElseThrow();
                        // An empty authorized list means no restriction; otherwise the tenant's
                        // code must be in it, so codes [A, B] reject a tenant coded C with null.
                        List<String> authedTenantCodes = obtainAuthedTenantCodeByAuthorizedClient();
                        if (!authedTenantCodes.isEmpty() && !authedTenantCodes.contains(tenantById.getTenantCode())) {
                            return null;
                        }
                        return tenantById;
                    }
                    return null;
                }

                //授权租户限制,和租户名称一致情况下才可用
                String tenantCode = obtainTenantCodeByHeader(request);
                if (StringUtils.hasText(tenantCode)) {
                    // 使用请求租户Code
                    CloudtOptional<SysTenantDTO> byCode = getTenantProvider().getByCode(tenantCode);
                    // Unlike the domain branch below, an absent tenant goes through orElseThrow
                    // rather than returning null.
                    return byCode.orElseThrow();
                }

                // Domain resolution is only attempted when a tenant domain is configured; no match
                // just logs at debug and falls through to null.
                if (StringUtils.hasText(getClientProperties().getTenantDomain())) {
                    // 使用请求租户域名
                    String domain = obtainTenantDomain(request);
                    if (StringUtils.hasText(domain)) {
                        CloudtOptional<SysTenantDTO> byDomain = getTenantProvider().getByDomain(domain);
                        if (byDomain.isPresent()) {
                            logger.debug("请求【{}】解析得租户：{}", request.getRequestURL().toString(), byDomain.get().getTenantName());
                            return byDomain.get();
                        } else {
                            logger.debug("请求【{}】解析得域名【{}】未查询到租户信息", request.getRequestURL().toString(), domain);
                        }
                    }
                }
                return null;
            }, null);
        } catch (Exception e) {
            // Exceptions from any lookup in the supplier are rethrown via ExceptionsUtil.normalize
            // with a "failed to get current tenant" message.
            throw ExceptionsUtil.normalize(e, "获取当前租户失败");
        }
    }

    public static TenantClientProperties getClientProperties() {
        // Resolved once and cached; Assert.state throws when no properties bean exists, and since
        // the field stays null the next call retries the lookup.
        if (clientProperties == null) {
            clientProperties = SpringContextHolder.getObjectProvider(TenantClientProperties.class).getIfAvailable();
            Assert.state(clientProperties != null, "未启用租户");
        }
        return clientProperties;
    }

    public static TenantProvider getTenantProvider() {
        if (tenantProvider == null) {
            // Same lazy pattern as getClientProperties, failing the assert when no TenantProvider
            // bean is registered.
            tenantProvider = SpringContextHolder.getObjectProvider(TenantProvider.class).getIfAvailable();
            Assert.state(tenantProvider != null, "未启用租户");
        }
        return tenantProvider;
    }

    public static RedisWrapper getTenantRedisWrapper() {
        if (tenantRedisWrapper == null) {
            // Unlike the other getters, no null check follows; whatever getBean returns is cached
            // as is.
            tenantRedisWrapper = SpringContextHolder.getBean(RedisWrapper.class);
        }
        return tenantRedisWrapper;
    }

    /**
     * 解析请求授权租户
     * <p>
     * 先取认证信息中的租户，若认证信息中的租户只有一个直接取认证信息中的租户
     * 若存在多个时，请求头信息的租户在认证信息中则返回请求头的租户
     *
     * @param request 请求
     * @return 请求授权租户
     */
    private static String obtainTenantCodeByHeader(HttpServletRequest request) {
        List<String> authedTenantCodes = obtainAuthedTenantCodeByAuthorizedClient();
        // A single authorized code overrides the header, e.g. client codes [A] with header B still
        // resolve to A.
        if (authedTenantCodes.size() == 1) {
            return authedTenantCodes.get(0);
        }

        String tenantCode = request.getHeader("X-Tenant-Code");
        // With several codes the header must be one of them, else null; with no codes the header
        // passes through unchanged, possibly null.
        if (!authedTenantCodes.isEmpty() && !authedTenantCodes.contains(tenantCode)) {
            return null;
        }
        return tenantCode;
    }

    private static List<String> obtainAuthedTenantCodeByAuthorizedClient() {
        AuthorizedClient client = SecurityContextUtil.currentAuthorizedClient();
        // Requests without an authorized client, or a client with null codes, give an empty list,
        // which callers treat as unrestricted.
        if (client == null) {
            return Collections.emptyList();
        }

        List<String> tenantCodes = client.getTenantCodes();
        return tenantCodes == null ? Collections.emptyList() : tenantCodes;
    }


    /**
     * 过滤子级域名
     *
     * @param domain        域名
     * @param defaultDomain 父级域名
     * @return 返回子级域名，若域名因错误而非子级域名返回原域名
     */
    private static String filterChildDomain(String domain, String defaultDomain) {
        if (domain == null) {
            return null;
        }

        // The suffix is cut together with the separating dot: "shop.example.com" with default
        // "example.com" gives end 16-11-1=4, so "shop".
        if (domain.endsWith(defaultDomain)) {
            int end = domain.length() - defaultDomain.length() - 1;
            // When the host equals the default domain, end is 11-11-1=-1 and the host is returned
            // whole.
            if (end <= 0) {
                return domain;
            }
            return domain.substring(0, end);
        }
        return domain;
    }
}
