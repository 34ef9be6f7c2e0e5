/*
 * Defers a Runnable until the current thread's Spring transaction commits, by registering a
 * transaction synchronization. Outside an actual transaction the task either runs at once or is
 * dropped. On rollback or an unknown status the task never runs and is only logged.
 */
package com.dradanex.boot.data.util;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.slf4j.Logger;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionUtil {
    private static final Logger logger = CloudtBootLoggerFactory.REPO.getLogger(TransactionUtil.class);

    private TransactionUtil() {
    }

    public static boolean isActualTransactionActive() {
        // Spring reports true only for a real resource transaction, not for a scope that merely
        // has synchronization active.
        return  TransactionSynchronizationManager.isActualTransactionActive();
    }

    /**
     * 事务提交后执行
     * @param task 待执行的任务
     */
    public static void executeAfterCommit(Runnable task) {
        // By default a task without a transaction runs immediately on the calling thread.
        executeAfterCommit(task, false);
    }

    /**
     * 事务提交后执行
     * @param task 待执行的任务
     * @param discardOnNoTransaction 非事务环境是否丢弃任务
     */
    public static void executeAfterCommit(final Runnable task, boolean discardOnNoTransaction) {
        // Registration below is reached only while an actual transaction is active.
        if (!isActualTransactionActive()) {
            logger.info("there is no transaction");
            if (discardOnNoTransaction) {
                logger.info("discard task");
            } else {
                task.run();
            }
            return;
        }

        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                logger.info("after transaction committed");
                // The commit has already happened here, so a failure in the task cannot roll it
                // back.
                task.run();
            }

            @Override
            public void afterCompletion(int status) {

                // Spring calls afterCompletion after afterCommit as well, so no branch here runs
                // the task.
                if (status == STATUS_ROLLED_BACK) {
                    logger.info("transaction rollback, discard task");
                } else if (status == STATUS_COMMITTED) {
                    // the task already ran in afterCommit
                    logger.info("transaction committed");
                } else {
                    logger.info("unknown transaction status: {}, discard task", status);
                }
            }
        });
    }

}
