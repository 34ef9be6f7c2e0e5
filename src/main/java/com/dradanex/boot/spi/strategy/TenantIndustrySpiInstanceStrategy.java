/*
 * Picks the SPI instances whose wrapper tags contain the session tenant's industry and returns
 * them unwrapped, in the order given. The tenant provider is fetched from the Spring context the
 * first time it is needed.
 */
package com.dradanex.boot.spi.strategy;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.spi.common.InstanceStrategy;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 按当前租户的行业选择实例的策略
 *
 **/
public class TenantIndustrySpiInstanceStrategy implements InstanceStrategy {

    private TenantClientProvider tenantClientProvider;

    @Override
    public <T> List<T> choose(List<InstanceWrapper<T>> instances) {
        // An empty input, a missing tenant or a blank industry each yield an empty list, so no
        // instance is chosen rather than all of them.
        if (instances.isEmpty()) {
            return Collections.emptyList();
        }

        SysTenantDTO tenant = getTenantClientProvider().getSessionTenant();
        if (tenant == null || CharSequenceUtil.isBlank(tenant.getIndustry())) {
            return Collections.emptyList();
        }

        return instances.stream()
                .filter(t -> t.getTags() != null && t.getTags().contains(tenant.getIndustry()))
                .map(InstanceWrapper::getInstance)
                .collect(Collectors.toList());
    }

    public TenantClientProvider getTenantClientProvider() {
        // The bean is looked up on the first call and kept in the field, so later calls reuse it.
        if (tenantClientProvider == null) {
            tenantClientProvider = SpringContextHolder.getBean(TenantClientProvider.class);
        }
        return tenantClientProvider;
    }
}
