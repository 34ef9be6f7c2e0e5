package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.tenant.client.common.AbstractTenantIsolateDelegate;
import com.dradanex.boot.wrapper.TransactionWrapper;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.function.Supplier;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 在新事务中按租户执行：切换租户后使用新的会话与连接
 */
public class TenantTransactionIsolate extends AbstractTenantIsolateDelegate<TransactionStatus> implements TransactionWrapper {

    private final PlatformTransactionManager transactionManager;

    public TenantTransactionIsolate(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    protected boolean supportApply(SysTenantDTO tenant) {
        return true;
    }

    @Override
    protected <R> TransactionStatus beforeApply(Supplier<R> supplier, SysTenantDTO tenant) {
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setName(transactionName() + (tenant == null ? "[default]" : "[" + tenant.getId() + "]"));
        return transactionManager.getTransaction(definition);
    }

    @Override
    protected <R> void afterCompletion(R returnValue, TransactionStatus status, boolean isDefaultTenant, Exception exp) {
        if (status == null || status.isCompleted()) {
            return;
        }
        if (exp == null) {
            transactionManager.commit(status);
        } else {
            transactionManager.rollback(status);
        }
    }
}
