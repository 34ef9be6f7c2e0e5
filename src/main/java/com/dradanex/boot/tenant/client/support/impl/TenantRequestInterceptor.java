package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.tenant.client.common.TenantRequestUtil;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.lang.NonNull;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 解析请求的租户（用户的租户、X-Tenant-Id、X-Tenant-Code、子域名），请求期间设置为当前租户；
 * 解析失败时抛出的异常由全局异常处理转为结果
 */
public class TenantRequestInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    private static final String ATTRIBUTE_TENANT_SET = TenantRequestInterceptor.class.getName() + ".TENANT_SET";

    private final TenantClientProperties clientProperties;

    public TenantRequestInterceptor(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        SysTenantDTO tenant = TenantRequestUtil.obtainTenant(request);
        if (tenant != null) {
            TenantContextHolder.setCurrentTenant(tenant);
            request.setAttribute(ATTRIBUTE_TENANT_SET, Boolean.TRUE);
        }
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler, Exception ex) {
        if (request.getAttribute(ATTRIBUTE_TENANT_SET) != null) {
            TenantContextHolder.clearCurrentTenant();
        }
    }
}
