/*
 * Runs a supplier inside a new, separately committed transaction while switching the thread's
 * tenant-org context, then puts the context back. byNoTenantOrg turns tenant-org use off for the
 * call, while byTenantOrg and byCurrentTenantOrg go through execute, which turns it on and sets an
 * org id. Both paths save the context, change it, open a REQUIRES_NEW transaction, run the
 * supplier, commit or roll back, and restore the saved state in finally. The use flag has three
 * states, unset (null), false and true, and is restored to the one it had.
 */
package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.cloudt.core.tenant.support.TenantOrgDataIsolateProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * <p>
 * <b>默认数据隔离逻辑提供实现类</b>
 * </p>
 *
 */
public class DefaultTenantOrgDataIsolateProvider implements TenantOrgDataIsolateProvider {

    private static final Logger logger = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(DefaultTenantOrgDataIsolateProvider.class);

    private static final String TRANSACTION_NAME_PREFIX = "cloudt_tenantOrg";

    private final PlatformTransactionManager transactionManager;

    public DefaultTenantOrgDataIsolateProvider(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public <T> T byNoTenantOrg(@NotNull Supplier<T> supplier) {
        Boolean used = TenantOrgContext.isUseTenantOrg();
        if(used != null && !used) {
            return supplier.get();
        }

        TenantOrgContext.setUseTenantOrg(false);

        String newTransactionName = generateTransactionName(null);
        if (logger.isDebugEnabled()) {
            logger.debug("Transaction execute：{} -> {}", TransactionSynchronizationManager.getCurrentTransactionName(), newTransactionName);
        }
        TransactionStatus transactionStatus = buildTenantTransactionDefinition(newTransactionName);
        try {
            T result = supplier.get();
            afterCompletion(transactionStatus, null);

            return result;
        } catch (Exception e) {
            afterCompletion(transactionStatus, e);
            throw ExceptionsUtil.wrapRuntime(e);
        } finally {
            // used can only be null or true here, since false returned early, so the flag goes
            // back to unset or true.
            if(used == null) {
                TenantOrgContext.clearUseTenantOrg();
            } else {
                TenantOrgContext.setUseTenantOrg(true);
            }
        }
    }

    @Override
    public <T> T byCurrentTenantOrg(@NotNull Supplier<T> supplier) {

        // 当前用户暂未获取
        GeneralUserDetails currentUser = null;
        return execute(supplier, currentUser == null ? null : 0L);
    }

    @Override
    public <T> T byTenantOrg(@NotNull Supplier<T> supplier, @NotNull Long tenantOrgId) {
        return execute(supplier, tenantOrgId);
    }

    /**
     * Sets the flag to true only if it was false; an unset flag stays unset while the org id is
     * applied. For example, with the flag false, old id 7 and a call with 9, the supplier sees
     * true and 9, and afterwards the context is back to false and 7.
     */
    private <T> T execute(@NotNull Supplier<T> supplier, Long tenantOrgId) {
        Boolean used = TenantOrgContext.isUseTenantOrg();

        Long oldTenantOrgId = TenantOrgContext.getTenantOrg();

        if (used != null && !used) {
            TenantOrgContext.setUseTenantOrg(true);
        }

        TenantOrgContext.setTenantOrgId(tenantOrgId);

        String newTransactionName = generateTransactionName(null);
        if (logger.isDebugEnabled()) {
            logger.debug("Transaction execute：{} -> {}", TransactionSynchronizationManager.getCurrentTransactionName(), newTransactionName);
        }
        TransactionStatus transactionStatus = buildTenantTransactionDefinition(newTransactionName);
        try {
            T result = supplier.get();
            afterCompletion(transactionStatus, null);

            return result;
        } catch (Exception e) {
            afterCompletion(transactionStatus, e);
            throw ExceptionsUtil.wrapRuntime(e);
        } finally {
            if(used == null) {
                TenantOrgContext.clearUseTenantOrg();
            } else {
                TenantOrgContext.setUseTenantOrg(used);
            }
            if(oldTenantOrgId == null) {
                TenantOrgContext.cleaTenantOrgId();
            } else {
                TenantOrgContext.setTenantOrgId(oldTenantOrgId);
            }
        }
    }

    /**
     * A null id yields cloudt_tenantOrg[default] and an id of 5 yields cloudt_tenantOrg[5]; both
     * callers pass null, so each transaction gets the default name.
     */
    private String generateTransactionName(Long tenantOrgId) {
        return TRANSACTION_NAME_PREFIX
                + (tenantOrgId == null ? "[default]" : ("[" + tenantOrgId + "]"));
    }

    /**
     * REQUIRES_NEW suspends any transaction already bound to the thread, so the supplier's work
     * commits or rolls back independently of the caller's; the returned status must be completed
     * on this same thread.
     */
    private TransactionStatus buildTenantTransactionDefinition(String newTransactionName) {

        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setName(newTransactionName);
        return transactionManager.getTransaction(definition);
    }

    /**
     * A status that is already completed is left alone, since committing or rolling it back again
     * makes the transaction manager throw. On failure the transaction is rolled back and logged
     * here, and the caller still rethrows.
     */
    private void afterCompletion(TransactionStatus transactionStatus, Exception exp) {
        if(transactionStatus == null || transactionStatus.isCompleted()) return;
        if (exp == null) {
            transactionManager.commit(transactionStatus);
        } else {
            // 手动回滚
            transactionManager.rollback(transactionStatus);
            logger.warn("执行业务异常：", exp);
        }

    }
}
