package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.tenant.client.common.TenantRequestUtil;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 解析请求的租户（用户的租户、X-Tenant-Id、X-Tenant-Code、子域名），请求期间设置为当前租户
 */
public class TenantRequestInterceptor extends OncePerRequestFilter {

    private final TenantClientProperties clientProperties;

    public TenantRequestInterceptor(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        SysTenantDTO tenant = TenantRequestUtil.obtainTenant(request);
        if (tenant == null) {
            filterChain.doFilter(request, response);
            return;
        }
        TenantContextHolder.setCurrentTenant(tenant);
        try {
            filterChain.doFilter(request, response);
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
    }
}
