package com.dradanex.boot.tenant.client.support.config;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.provider.TenantOrgDataIsolateProvider;
import com.dradanex.boot.provider.TenantOrgProvider;
import com.dradanex.boot.tenant.client.CloudtTenantClientAutoConfiguration;
import com.dradanex.boot.tenant.client.support.impl.DefaultTenantDataIsolateProvider;
import com.dradanex.boot.tenant.client.support.impl.DefaultTenantOrgDataIsolateProvider;
import com.dradanex.boot.tenant.client.support.impl.DefaultTenantOrgProvider;
import com.dradanex.boot.tenant.client.support.impl.TenantIsolate;
import com.dradanex.boot.tenant.client.support.impl.TenantTransactionIsolate;
import com.dradanex.boot.wrapper.TransactionWrapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 租户数据隔离：按租户、租户组织执行，{@code @TenantTransaction}
 */
@ConditionalOnTenant
@AutoConfigureAfter({CloudtTenantClientAutoConfiguration.class, TransactionAutoConfiguration.class})
public class CloudtTenantIsolateAutoConfiguration {

    @Bean
    public TenantIsolate tenantIsolate() {
        return new TenantIsolate();
    }

    @Bean(TransactionWrapper.TENANT)
    public TransactionWrapper tenantTransactionWrapper(PlatformTransactionManager transactionManager) {
        return new TenantTransactionIsolate(transactionManager);
    }

    @Bean
    public TenantDataIsolateProvider tenantDataIsolateProvider(TenantIsolate tenantIsolate,
                                                               @Qualifier(TransactionWrapper.TENANT) TransactionWrapper tenantTransactionWrapper) {
        return new DefaultTenantDataIsolateProvider(tenantIsolate, tenantTransactionWrapper);
    }

    @Bean
    public TenantTransactionAspect tenantTransactionAspect(@Qualifier(TransactionWrapper.TENANT) TransactionWrapper tenantTransactionWrapper) {
        return new TenantTransactionAspect(tenantTransactionWrapper);
    }

    @Bean
    public TenantOrgDataIsolateProvider tenantOrgDataIsolateProvider(PlatformTransactionManager transactionManager) {
        return new DefaultTenantOrgDataIsolateProvider(transactionManager);
    }

    @Bean
    public TenantOrgProvider tenantOrgProvider() {
        return new DefaultTenantOrgProvider();
    }
}
