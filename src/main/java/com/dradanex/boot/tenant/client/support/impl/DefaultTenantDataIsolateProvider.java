package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.boot.wrapper.Isolatable;
import com.dradanex.boot.wrapper.TransactionWrapper;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.function.Supplier;

/**
 * 租户数据隔离：直接调用时只切换租户，其它方式在新事务中切换租户
 */
public class DefaultTenantDataIsolateProvider implements TenantDataIsolateProvider {

    private final Isolatable tenantIsolate;
    private final TransactionWrapper tenantTransactionWrapper;

    public DefaultTenantDataIsolateProvider(Isolatable tenantIsolate, TransactionWrapper tenantTransactionWrapper) {
        this.tenantIsolate = tenantIsolate;
        this.tenantTransactionWrapper = tenantTransactionWrapper;
    }

    @Override
    public <T> T byNone(Supplier<T> supplier) {
        return tenantTransactionWrapper.apply(supplier, Isolatable.NONE);
    }

    @Override
    public <T> T byDefaultDirectly(Supplier<T> supplier) {
        return tenantIsolate.apply(supplier, null);
    }

    @Override
    public <T> T byTenantDirectly(Supplier<T> supplier, SysTenantDTO tenant) {
        return tenantIsolate.apply(supplier, tenant);
    }

    @Override
    public <T> T byTenantDirectly(Supplier<T> supplier, Long tenantId) {
        return tenantIsolate.apply(supplier, tenantId);
    }

    @Override
    public <T> T byTenantDirectly(Supplier<T> supplier, String tenantCode) {
        return tenantIsolate.apply(supplier, TenantClient.getTenant(tenantCode));
    }

    @Override
    public <T> T byTenantUser(Supplier<T> supplier, SysUserDTO user) {
        return tenantTransactionWrapper.apply(supplier, user);
    }

    @Override
    public <T> T byTenant(Supplier<T> supplier, SysUserDTO user) {
        return tenantTransactionWrapper.apply(supplier, user);
    }

    @Override
    public <T> T byTenantAuto(Supplier<T> supplier) {
        return tenantTransactionWrapper.apply(supplier, TenantClient.getSessionTenant());
    }

    @Override
    public <T> void byAllTenant(Supplier<T> callback) {
        for (SysTenantDTO tenant : TenantClient.getAllTenants()) {
            tenantTransactionWrapper.apply(callback, tenant);
        }
    }
}
