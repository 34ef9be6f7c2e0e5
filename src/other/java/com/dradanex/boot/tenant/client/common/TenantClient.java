/*
 * Static entry point for tenant lookups. Each public method first checks whether tenancy is
 * enabled and, if it is not, returns null, an empty list or nothing. Otherwise it resolves the
 * current tenant from TenantContextHolder, from TenantSession state or from the current HTTP
 * request. It can also ask the TenantProvider bean by id or code, or for the full list. The
 * provider is fetched from the Spring context on first use and kept.
 */
package com.dradanex.boot.tenant.client.common;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.context.TenantSession;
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
 * 租户客户端
 */
public class TenantClient {
    private final static Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantClient.class);

    /**
     * 租户客户端
     */
    private static TenantProvider tenantProvider;

    /**
     * 是否已初始化
     */
    private static final AtomicBoolean INITED = new AtomicBoolean(false);

    protected TenantClient() {}

    /**
     * 是否启用租户
     *
     * @return 是否启用
     */
    public static boolean enabledTenant() {
        return TenantContextHolder.isEnabledTenant();
    }

    /**
     * 从上下文或当前请求获取当前租户
     *
     * @return 当前租户信息
     */
    public static SysTenantDTO getCurrentTenant() {
        if (!enabledTenant()) {
            return null;
        }
        return obtainTenant();
    }

    public static SysTenantDTO getSessionTenant() {
        if (!enabledTenant()) {
            return null;
        }

        // These flags are set while an isolate delegate runs on the default or no-tenant path, and
        // the session tenant is then reported as null.
        boolean useDefault = TenantSession.getUseDefault();
        boolean noTenant = TenantSession.getNoTenant();
        if (useDefault || noTenant) {
            return null;
        }
        // An explicit tenant set by an isolate delegate takes priority over the context or request
        // tenant. Java evaluates both arguments first, so getCurrentTenant, with any request
        // lookup it does, runs even when a session tenant exists.
        return ObjectUtil.defaultIfNull(TenantSession.getCurrentTenant(), getCurrentTenant());
    }

    public static SysTenantDTO getTenant(Long tenantId) {
        if (!enabledTenant()) {
            return null;
        }
        if (tenantId == null) {
            return null;
        }
        // A disabled tenancy or a null id returns before the provider is reached.
        return getTenantProvider().getById(tenantId).get();
    }

    public static SysTenantDTO getTenant(String code) {
        if (!enabledTenant()) {
            return null;
        }
        if (!StringUtils.hasText(code)) {
            return null;
        }
        return getTenantProvider().getByCode(code).get();
    }

    public static List<SysTenantDTO> getAllTenants() {
        if (!enabledTenant()) {
            return Collections.emptyList();
        }
        // The values go into a new ArrayList, so changing the returned list does not change the
        // provider's map.
        return new ArrayList<>(getTenantProvider().getAllTenant().values());
    }

    public static SysTenantDTO obtainTenantFromRequest() {
        if (!enabledTenant()) {
            return null;
        }
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return null;
        }
        // The cast expects a servlet request context; TenantRequestUtil then reads the headers and
        // the domain from it.
        return TenantRequestUtil.obtainTenant(((ServletRequestAttributes) requestAttributes).getRequest());
    }

    public static void clearCache() {
        if (!enabledTenant()) {
            return;
        }
        getTenantProvider().clearCache();
    }

    private static TenantProvider getTenantProvider() {
        if (INITED.compareAndSet(false, true)) {
            tenantProvider = SpringContextHolder.getObjectProvider(TenantProvider.class).getIfAvailable();
        }
        return tenantProvider;
    }

    /**
     * The context holder is tried first, and the current request is consulted only when it yields
     * null; outside a request the result is null.
     */
    private static SysTenantDTO obtainTenant() {
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        if (tenant != null) {
            return tenant;
        } else {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            if (requestAttributes != null) {
                return TenantRequestUtil.obtainTenant(((ServletRequestAttributes) requestAttributes).getRequest());
            }
            return null;
        }
    }
}
