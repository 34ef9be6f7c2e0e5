package com.dradanex.boot.tenant.client.support.config;

import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.boot.util.ValidateUtil;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * 租户客户端，由{@link TenantClient}提供租户信息
 */
public class DefaultTenantClientProvider implements TenantClientProvider {

    private final TenantClientProperties clientProperties;

    public DefaultTenantClientProvider(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    public boolean enabledTenant() {
        return TenantClient.enabledTenant();
    }

    @Override
    public SysTenantDTO getCurrentTenant() {
        return TenantClient.getCurrentTenant();
    }

    @Override
    public SysTenantDTO getSessionTenant() {
        return TenantClient.getSessionTenant();
    }

    @Override
    public SysTenantDTO getTenant(Long tenantId) {
        return TenantClient.getTenant(tenantId);
    }

    @Override
    public SysTenantDTO getTenantByCode(String tenantCode) {
        return TenantClient.getTenant(tenantCode);
    }

    @Override
    public List<SysTenantDTO> getAllTenants() {
        return TenantClient.getAllTenants();
    }

    @Override
    public SysTenantDTO obtainTenantFromRequest() {
        return TenantClient.obtainTenantFromRequest();
    }

    /**
     * 是否是访问租户默认域名（非租户子域名）的请求；解析不出域名（如以IP访问）时视为默认域名
     */
    @Override
    public boolean isDefaultDomainRequest() {
        String tenantDomain = clientProperties.getTenantDomain();
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (!StringUtils.hasText(tenantDomain) || request == null) {
            return true;
        }
        String domain = HttpServletUtil.obtainDomain(request);
        return domain == null || ValidateUtil.isIp(domain) || domain.equals(tenantDomain);
    }

    @Override
    public void clearCache() {
        TenantClient.clearCache();
    }
}
