/*
 * Registers MyBatis-Plus tenant-line filtering when tenant support is active and the MyBatis
 * switch is on or unset. The tenant client properties and provider are injected through the
 * constructor and handed to a CloudtTenantLineHandler. That handler bean is then injected into the
 * TenantLineInnerInterceptor bean.
 */
package com.dradanex.boot.mybatis.config.tenant;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.mybatis.config.CloudtMybatisAutoConfiguration;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.tenant.client.TenantClientProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * Ordered before CloudtMybatisAutoConfiguration so these beans already exist when that
 * configuration is processed; matchIfMissing keeps it on unless elitesland.mybatis.enabled is set
 * to something other than true.
 */
@AutoConfiguration(before = CloudtMybatisAutoConfiguration.class)
@ConditionalOnTenant
@ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class CloudtMybatisTenantAutoConfiguration {

    private final TenantClientProperties tenantClientProperties;
    private final TenantClientProvider tenantClientProvider;

    public CloudtMybatisTenantAutoConfiguration(final TenantClientProperties tenantClientProperties,
                                                final TenantClientProvider tenantClientProvider) {
        this.tenantClientProperties = tenantClientProperties;
        this.tenantClientProvider = tenantClientProvider;
    }

    @Bean
    public TenantLineHandler tenantLineHandler(){
        // Each handler receives the same injected properties and provider instances held in the
        // fields.
        return new CloudtTenantLineHandler(tenantClientProperties, tenantClientProvider);
    }

    @Bean
    @Order(11)
    public TenantLineInnerInterceptor tenantLineInnerInterceptor(TenantLineHandler tenantLineHandler) {
        TenantLineInnerInterceptor interceptor = new TenantLineInnerInterceptor();
        interceptor.setTenantLineHandler(tenantLineHandler);
        return interceptor;
    }

}
