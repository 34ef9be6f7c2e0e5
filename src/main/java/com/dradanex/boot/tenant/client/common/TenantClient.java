/*
 * Static helper for tenant lookups, where each public method returns null, nothing or an empty
 * list while tenancy is disabled in TenantContextHolder. The current tenant is resolved through a
 * fallback chain: TenantContextHolder, then the authenticated user, then the HTTP request via
 * TenantRequestUtil. getSessionTenant adds TenantSession on top, so a temporary switch or a
 * default/no-tenant flag can override or blank it. Lookups by id, by code and of all tenants go to
 * a TenantProvider bean fetched once, lazily, from the Spring context.
 */
package com.dradanex.boot.tenant.client.common;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 租户获取帮助类
 */
public class TenantClient {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantClient.class);

    /**
     * Assigned at most once by getTenantProvider, and stays null if no bean was available.
     */
    private static TenantProvider tenantProvider;

    /**
     * Marks that the one-time provider lookup has been claimed.
     */
    private static final AtomicBoolean INITED = new AtomicBoolean(false);

    protected TenantClient() {
    }

    /**
     * 判断当前环境是否启用租户
     *
     * @return true当前环境已启用租户，false未启用租户
     */
    public static boolean enabledTenant() {
        return TenantContextHolder.isEnabledTenant();
    }

    /**
     * 获取当前租户，不从{@link TenantSession}获取。
     * 一般在不需要区分是否切换了租户时使用
     *
     * @return 当前租户
     */
    public static SysTenantDTO getCurrentTenant() {
        if (!enabledTenant()) {
            return null;
        }
        // Ignores TenantSession, so a temporary switch made by the isolation delegate does not
        // change this result.
        return obtainTenant();
    }

    /**
     * 获取当前线程会话内租户，可通过{@link TenantSession#setCurrentTenant}方法临时指定会话租户切换租户环境
     * 一般需要区分租户环境场景使用
     *
     * @return 当前线程会话租户，当执行{@link TenantSession#setUseDefault}和{@link TenantSession#setNoTenant()}返回空
     */
    public static SysTenantDTO getSessionTenant() {
        if (!enabledTenant()) {
            return null;
        }

        // Either flag means default or no-tenant mode, which callers see as no session tenant.
        if (TenantSession.getUseDefault() || TenantSession.getNoTenant()) {
            return null;
        }
        // The fallback argument is evaluated before the call, so getCurrentTenant runs even when a
        // session tenant is set.
        return ObjectUtil.defaultIfNull(TenantSession.getCurrentTenant(), getCurrentTenant());
    }

    /**
     * 获取租户
     *
     * @param tenantId 租户id
     * @return 租户实体
     */
    public static SysTenantDTO getTenant(Long tenantId) {
        if (!enabledTenant()) {
            return null;
        }

        // A null id returns before the provider is consulted.
        if (tenantId == null) {
            return null;
        }

        return getTenantProvider().getById(tenantId).get();
    }

    /**
     * 获取租户
     *
     * @param code 租户编码
     * @return 租户实体
     */
    public static SysTenantDTO getTenant(String code) {
        if (!enabledTenant()) {
            return null;
        }

        // A null, empty or whitespace-only code returns null without a lookup.
        if (!StringUtils.hasText(code)) {
            return null;
        }
        return getTenantProvider().getByCode(code).get();
    }

    /**
     * 获取所有的租户
     *
     * @return 所有的租户集合
     */
    public static List<SysTenantDTO> getAllTenants() {
        if (!enabledTenant()) {
            return Collections.emptyList();
        }

        // Copies the values into a new list, so callers can change it without touching the
        // provider's collection.
        return new ArrayList<>(getTenantProvider().getAllTenant().values());
    }

    /**
     * 从当前的请求中获取租户，获取优先级：
     * 1. 认证用户信息中的租户
     * 2. 请求头中的租户ID
     * 3. 请求头中的租户编码（受授权客户端的租户限制）
     * 4. 配置了租户域名时，按请求域名解析租户
     *
     * @return 请求中解析的租户
     */
    public static SysTenantDTO obtainTenantFromRequest() {
        if (!enabledTenant()) {
            return null;
        }

        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return null;
        }
        // The cast assumes the request context is servlet-based.
        return TenantRequestUtil.obtainTenant(((ServletRequestAttributes) requestAttributes).getRequest());
    }

    /**
     * 清除租户缓存
     */
    public static void clearCache() {
        if (!enabledTenant()) {
            return;
        }

        getTenantProvider().clearCache();
    }

    private static TenantProvider getTenantProvider() {
        // Only the first caller to flip the flag performs the lookup; a missing bean is not looked
        // up again later.
        if (INITED.compareAndSet(false, true)) {
            tenantProvider = SpringContextHolder.getObjectProvider(TenantProvider.class).getIfAvailable();
        }
        return tenantProvider;
    }

    /**
     * Same chain as the request-based lookup, but tried only after TenantContextHolder and the
     * authenticated user.
     */
    private static SysTenantDTO obtainTenant() {
        // 优先取TenantContextHolder的租户
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        if (tenant != null) {
            return tenant;
        }

        // 取session用户的租户
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser != null) {
            tenant = currentUser.getTenant();
            if (tenant != null) {
                return tenant;
            }
        }

        // 取请求上的租户
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            // Whatever the request yields is returned as is, null included.
            return TenantRequestUtil.obtainTenant(((ServletRequestAttributes) requestAttributes).getRequest());
        }
        return null;
    }

}
