/*
 * Runs a caller's supplier with tenant-organization isolation either switched off or pinned to a
 * given tenant organization id, each time inside a freshly started Spring transaction. The public
 * entry points set flags on TenantOrgContext, open a REQUIRES_NEW transaction, call the supplier,
 * then commit or roll back through afterCompletion. Their finally blocks put the previous context
 * values back so that nested calls unwind correctly. Failures are rolled back, logged and rethrown
 * as runtime exceptions.
 */
package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.auth.util.SecurityContextUtil;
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
 * 租户组织隔离数据提供处理器
 *
 */
public class DefaultTenantOrgDataIsolateProvider implements TenantOrgDataIsolateProvider {
    private final static Logger logger = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(DefaultTenantOrgDataIsolateProvider.class);

    private final static String TRANSACTION_NAME_PREFIX = "cloudt_tenantOrg";
    /**
     * Every wrapped call opens its own transaction through this manager.
     */
    private final PlatformTransactionManager transactionManager;

    public DefaultTenantOrgDataIsolateProvider(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public <T> T byNoTenantOrg(@NotNull Supplier<T> supplier) {
        // A null value means no flag was set; false means isolation is already off, and true means
        // it is on.
        Boolean used = TenantOrgContext.isUseTenantOrg();

        // 如果已经设置免租户组织Context，直接执行方法即可
        if (used != null && !used) {
            // Already running without isolation, so the supplier joins whatever transaction is
            // current and no new one is started.
            return supplier.get();
        }
        // 设置免租户组织Context
        TenantOrgContext.setUseTenantOrg(false);

        String newTransactionName = generateTransactionName(null);

        if (logger.isDebugEnabled()) {
            logger.debug("Transaction execute：{} -> {}", TransactionSynchronizationManager.getCurrentTransactionName(), newTransactionName);
        }

        // 创建新事务环境
        TransactionStatus transactionStatus = null;
        /*
         * 执行调用方法
         */
        try {
            // If getTransaction throws, transactionStatus stays null and afterCompletion skips the
            // commit or rollback.
            transactionStatus = buildTenantTransactionDefinition(newTransactionName);
            T result = supplier.get();
            afterCompletion(transactionStatus, null);
            return result;
        } catch (Exception e) {
            afterCompletion(transactionStatus, e);
            throw ExceptionsUtil.wrapRuntime(e);
        } finally {
            // Here used can only be null or true, so the flag is either removed again or set back
            // to true.
            if (used == null) {
                TenantOrgContext.clearUseTenantOrg();
            } else {
                TenantOrgContext.setUseTenantOrg(true);
            }
        }
    }

    @Override
    public <T> T byCurrentTenantOrg(@NotNull Supplier<T> supplier) {
        // With no logged-in user the id is null, which execute sets as the context tenant
        // organization and names as "[default]".
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        return execute(supplier, currentUser == null ? null : currentUser.getTenantOrgId());
    }

    @Override
    public <T> T byTenantOrg(@NotNull Supplier<T> supplier, @NotNull Long tenantOrgId) {
        return execute(supplier, tenantOrgId);
    }

    /**
     * Shared by both tenant-scoped entry points; isolation is forced on for the call even if an
     * outer caller had switched it off.
     */
    private <T> T execute(@NotNull Supplier<T> supplier, Long tenantOrgId) {
        Boolean used = TenantOrgContext.isUseTenantOrg();
        // Kept so the finally block can restore an outer call's tenant organization after a nested
        // call with a different id.
        Long oldTenantOrgId = TenantOrgContext.getTenantOrg();
        // 如果已设置不使用租户组织
        if (used != null && !used) {
            TenantOrgContext.setUseTenantOrg(true);
        }
        // 设置租户组织
        TenantOrgContext.setTenantOrgId(tenantOrgId);

        String newTransactionName = generateTransactionName(tenantOrgId);

        if (logger.isDebugEnabled()) {
            logger.debug("Transaction execute：{} -> {}", TransactionSynchronizationManager.getCurrentTransactionName(), newTransactionName);
        }
        // 创建带隔离环境的事务
        TransactionStatus transactionStatus = null;

        /*
         * 执行调用方法
         */
        try {
            transactionStatus = buildTenantTransactionDefinition(newTransactionName);
            T result = supplier.get();
            afterCompletion(transactionStatus, null);
            return result;
        } catch (Exception e) {
            afterCompletion(transactionStatus, e);
            throw ExceptionsUtil.wrapRuntime(e);
        } finally {
            if (used == null) {
                TenantOrgContext.clearUseTenantOrg();
            } else {
                // Restores the caller's exact earlier state, including false when this call ran
                // inside byNoTenantOrg.
                TenantOrgContext.setUseTenantOrg(used);
            }
            if (oldTenantOrgId == null) {
                TenantOrgContext.cleaTenantOrgId();
            } else {
                TenantOrgContext.setTenantOrgId(oldTenantOrgId);
            }
        }
    }

    /**
     * 生成事务名称
     *
     * @param tenantOrgId 租户组织ID
     * @return 事务名称
     */
    private String generateTransactionName(Long tenantOrgId) {
        // For example, id 42 gives "cloudt_tenantOrg[42]" and null gives
        // "cloudt_tenantOrg[default]".
        return TRANSACTION_NAME_PREFIX + (tenantOrgId == null ? "[default]" : "[" + tenantOrgId + "]");
    }


    private TransactionStatus buildTenantTransactionDefinition(String newTransactionName) {
        // REQUIRES_NEW suspends any outer transaction, so work done under the new isolation
        // settings commits or rolls back on its own.
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setName(newTransactionName);
        return transactionManager.getTransaction(definition);
    }

    /**
     * 事务完成后操作
     *
     * @param transactionStatus 事务
     * @param exp               异常
     */
    private void afterCompletion(TransactionStatus transactionStatus, Exception exp) {
        // 事务已提交/回滚
        if (transactionStatus == null || transactionStatus.isCompleted()) {
            // Also skips a transaction that has already been completed, so it is never committed
            // or rolled back a second time.
            return;
        }

        // 执行提交
        if (exp == null) {
            transactionManager.commit(transactionStatus);
            return;
        }

        // 回滚事务
        transactionManager.rollback(transactionStatus);
        // Logged here after the rollback; the caller still rethrows the exception.
        logger.warn("执行业务异常：", exp);
    }

}
