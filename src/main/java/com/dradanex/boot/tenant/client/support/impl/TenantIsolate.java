/*
 * Tenant isolation delegate that accepts every tenant and adds no work of its own around a call:
 * supportApply returns true, beforeApply passes a null custom parameter, and afterCompletion does
 * nothing.
 */
package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.tenant.client.common.AbstractTenantIsolateDelegate;
import com.dradanex.boot.wrapper.Isolatable;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.function.Supplier;

/**
 * 租户隔离处理实现
 */
public class TenantIsolate extends AbstractTenantIsolateDelegate<Object> implements Isolatable {

    @Override
    protected boolean supportApply(SysTenantDTO tenant) {
        return true;
    }

    @Override
    protected <R> Object beforeApply(Supplier<R> supplier, SysTenantDTO tenant) {
        return null;
    }

    @Override
    protected <R> void afterCompletion(R result, Object customParam, boolean useDefault, Exception exp) {

    }
}
