/*
 * Runs a supplier against a named data source by putting that name in DataSourceContextHolder for
 * the current call, then restoring the previous name. If the requested name equals the current
 * one, the supplier runs directly, with no switch and no new transaction. Otherwise the name is
 * set first, a REQUIRES_NEW transaction is opened, and it is committed on success or rolled back
 * on an exception. The holder is restored, or cleared when no name was set before, in the finally
 * block.
 */
package com.dradanex.boot.datasource.config.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.datasource.DataSourceSwitchable;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class CloudtMultiDataSourceSwitcher implements DataSourceSwitchable {

    private static final Logger logger = CloudtBootLoggerFactory.DATASOURCE_MULTI.getLogger(CloudtMultiDataSourceSwitcher.class);

    private final PlatformTransactionManager transactionManager;

    public CloudtMultiDataSourceSwitcher(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public <T> T execute(Supplier<T> supplier, String dsName) {
        Assert.notNull(supplier, "待执行操作为空");
        String beforeName = DataSourceContextHolder.getDatasource();

        logger.info("switch dataSource：{} -> {}", beforeName, dsName);

        // 如果新旧数据源相同
        if (CharSequenceUtil.equals(beforeName, dsName)) {
            try {
                return supplier.get();
            } catch (Exception e) {
                throw e;
            }
        }
        // Set before the transaction starts, so any connection the transaction obtains is looked
        // up under the new name.
        DataSourceContextHolder.setDatasource(dsName);

        String newTransactionName = "cloudt-dynamicDs[" + dsName + "]";
        TransactionStatus transaction = null;
        try {
            // REQUIRES_NEW suspends any outer transaction, so work here commits or rolls back on
            // its own.
            transaction = buildTenantTransactionDefinition(newTransactionName);
            T result = supplier.get();
            afterCompletion(transaction, null);
            return result;
        } catch (Exception e) {
            // The transaction is still null if getTransaction threw; afterCompletion then does
            // nothing and the exception is rethrown.
            afterCompletion(transaction, e);
            throw e;
        } finally {
            // A blank previous name means none was set, so the holder is cleared rather than set
            // to blank.
            if (StringUtils.hasText(beforeName))
                DataSourceContextHolder.setDatasource(beforeName);
            else
                DataSourceContextHolder.clearDatasource();
        }
    }

    private void afterCompletion(TransactionStatus transactionStatus, Exception exp) {
        // Also skips a transaction that the supplier code has already completed, which avoids
        // committing or rolling it back twice.
        if (transactionStatus == null || transactionStatus.isCompleted()) {
            return;
        }
        if (exp == null) {
            transactionManager.commit(transactionStatus);
        } else {
            transactionManager.rollback(transactionStatus);
            logger.error("执行业务异常：", exp);
        }
    }

    private TransactionStatus buildTenantTransactionDefinition(String newTransactionName) {
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setName(newTransactionName);
        return transactionManager.getTransaction(definition);
    }
}
