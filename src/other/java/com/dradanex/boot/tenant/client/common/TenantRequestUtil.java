/*
 * Resolves the tenant of an HTTP request, trying in order the X-Tenant-Id header, a tenant code
 * and the request domain, and provides lazily fetched access to the beans it needs. The lookup
 * runs as a supplier handed to the RedisWrapper bean, and any exception from it is normalized into
 * a single failure. The domain step applies only when a tenant domain is configured, and it then
 * uses the part of the host in front of that domain.
 */
package com.dradanex.boot.tenant.client.common;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.NumberUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.ValidateUtil;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.common.CloudtOptional;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 描述: 从请求对象中获取租户
 *
 */
public class TenantRequestUtil {
    private final static Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantRequestUtil.class);

    /**
     * 客户端配置文件
     */
    private static TenantClientProperties clientProperties;

    /**
     * 租户客户端
     */
    private static TenantProvider tenantProvider;

    private static RedisWrapper tenantRedisWrapper;

    protected TenantRequestUtil() {
        super();
    }

    /**
     * 获取租户域名
     *
     * @param request 请求
     * @return 租户域名
     */
    public static String obtainTenantDomain(HttpServletRequest request) {
        String url = HttpServletUtil.obtainDomain(request);
        // Without a configured tenant domain the full request domain is kept. An IP address always
        // yields null, so a host reached by address never maps to a tenant.
        String defaultDomain = getClientProperties().getTenantDomain();
        if (StringUtils.hasText(defaultDomain)) {
            url = filterChildDomain(url, defaultDomain);
        }
        if (ValidateUtil.isIp(url)) {
            return null;
        }
        return url;
    }

    /**
     * 获取租户信息
     *
     * @param request 请求
     * @return 租户信息
     */
    public static SysTenantDTO obtainTenant(HttpServletRequest request) {
        try {
            return getTenantRedisWrapper().apply(() -> {
                // A present id header decides alone: the default tenant id, or a value that is not
                // a long such as "abc", returns null without trying the code or the domain.
                String tenantId = request.getHeader("X-Tenant-Id");
                if (StringUtils.hasText(tenantId)) {
                    if (TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantId) || !NumberUtil.isLong(tenantId)) {
                        return null;
                    }
                    CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getById(Long.parseLong(tenantId));
                    return tenant.orElseThrow();
                }
                // Reached only when the id header is missing or blank.
                String tenantCode = obtainTenantCodeByHeader(request);
                if (StringUtils.hasText(tenantCode)) {
                    CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getByCode(tenantCode);
                    return tenant.orElseThrow();
                }
                // Without a configured tenant domain the domain step is skipped and the result is
                // null.
                if (StringUtils.hasText(getClientProperties().getTenantDomain())) {
                    String domain = obtainTenantDomain(request);
                    if (StringUtils.hasText(domain)) {
                        CloudtOptional<SysTenantDTO> tenant = getTenantProvider().getByDomain(domain);
                        if (tenant.isPresent()) {
                            logger.debug("请求【{}】解析得租户：{}", request.getRequestURL().toString(), tenant.get().getTenantName());
                            return tenant.get();
                        }
                        logger.debug("请求【{}】解析得域名【{}】未查询到租户信息", request.getRequestURL().toString(), domain);
                    }
                }
                return null;
            }, null);
        } catch (Exception e) {
            // Any exception from the wrapper or the lookup is rethrown as the result of
            // ExceptionsUtil.normalize, with a fixed message.
            throw ExceptionsUtil.normalize(e, "获取当前租户失败");
        }
    }

    /**
     * Looked up on first use and cached. If no bean is available the assertion fails and the field
     * stays null, so the next call tries the lookup again.
     */
    public static TenantClientProperties getClientProperties() {
        if (clientProperties == null) {
            clientProperties = SpringContextHolder.getObjectProvider(TenantClientProperties.class).getIfAvailable();
            Assert.state(clientProperties != null, "未启用租户");
        }
        return clientProperties;
    }

    /**
     * Same lazy pattern as getClientProperties, kept apart from the provider that TenantClient
     * caches.
     */
    public static TenantProvider getTenantProvider() {
        if (tenantProvider == null) {
            tenantProvider = SpringContextHolder.getObjectProvider(TenantProvider.class).getIfAvailable();
            Assert.state(tenantProvider != null, "未启用租户");
        }
        return tenantProvider;
    }

    /**
     * Fetched on first use and reused afterwards.
     */
    public static RedisWrapper getTenantRedisWrapper() {
        if (tenantRedisWrapper == null) {
            tenantRedisWrapper = SpringContextHolder.getBean(RedisWrapper.class);
        }
        return tenantRedisWrapper;
    }

    private static String obtainTenantCodeByHeader(HttpServletRequest request) {
        List<String> authedTenantCodes = obtainAuthedTenantCodeByAuthorizedClient();
        // Authorized codes, when known, take precedence. With exactly one code, that code is used
        // whatever the header says, e.g. ["A"] with header "B" gives "A". With several codes the
        // header must be one of them, so ["A","B"] with "C" gives null and with "A" gives "A".
        if (authedTenantCodes != null && authedTenantCodes.size() == 1) {
            return authedTenantCodes.get(0);
        }
        String tenantCode = request.getHeader("X-Tenant-Code");
        if (authedTenantCodes != null && !authedTenantCodes.isEmpty() && !authedTenantCodes.contains(tenantCode)) {
            return null;
        }
        // With a null or empty list the header value is returned as is, possibly null.
        return tenantCode;
    }

    /**
     * 从当前客户端获取租户编号集合
     *
     * @return 租户编号集合, null表示无此特征
     */
    private static List<String> obtainAuthedTenantCodeByAuthorizedClient() {
        // As written this returns null, so the code always comes straight from the X-Tenant-Code
        // header.
        return null;
    }

    /**
     * 过滤子域名
     *
     * @param domain        域名
     * @param defaultDomain 默认域名
     * @return 过滤后的域名
     */
    private static String filterChildDomain(String domain, String defaultDomain) {
        if (domain == null) {
            return null;
        }
        if (domain.endsWith(defaultDomain)) {
            // end is the length of the prefix before the dot that joins it to the base domain:
            // "shop.example.com" with "example.com" gives 16-11-1=4 and "shop". A domain equal to
            // the base gives a negative end and is returned whole.
            int end = domain.length() - defaultDomain.length() - 1;
            if (end <= 0) {
                return domain;
            }
            return domain.substring(0, end);
        }
        return domain;
    }
}
