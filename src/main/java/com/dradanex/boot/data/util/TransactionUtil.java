/*
 * Static helpers over Spring's thread-bound transaction state. They report the current
 * transaction's name and whether one is active, run an action in a fresh READ_COMMITTED
 * transaction built from the context's PlatformTransactionManager, and defer a task until the
 * current transaction commits. Deferral registers a synchronization on the calling thread, so it
 * only works from the thread that owns the transaction.
 */
package com.dradanex.boot.data.util;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * TransactionUtil
 *
 *  事务工具类
 *
 */
public class TransactionUtil {
	private static final Logger logger = CloudtBootLoggerFactory.REPO.getLogger(TransactionUtil.class);
	
	private TransactionUtil() {}
	
	/**
	 * 获取当前事务名称
	 * @return 当前事务名称
	 */
	public static String getCurrentTransactionName() {
		return TransactionSynchronizationManager.getCurrentTransactionName();
	}

	/**
	 * 执行新事务
	 * @param action 事务提供action
	 * @return action返回值
	 * @param <T> 返回值类型
	 */
	public static <T> T executeWithNewTransaction(Function<TransactionTemplate, T> action) {
		var platformTransactionManager = SpringContextHolder.getBean(PlatformTransactionManager.class);
		var transactionTemplate = new TransactionTemplate(platformTransactionManager);
		// REQUIRES_NEW suspends any outer transaction and resumes it after this one ends; the
		// action receives this same template, so it can open further independent transactions.
		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
		
		// Read before suspension so the log can name the resumed transaction; null when there is
		// none.
		var originalTransactionName = getCurrentTransactionName();
		// A holder is used because the lambda cannot assign a local variable.
		var newTransactionName = new AtomicReference<String>();
		
		// Commits when the action returns and rolls back on a runtime exception, which propagates
		// and skips the log line.
		T result = transactionTemplate.execute(transactionStatus -> {
			newTransactionName.set(getCurrentTransactionName());
			return action.apply(transactionTemplate);
		});
		
		logger.info("new transaction {} finished, switch to original transaction: {}", newTransactionName.get(), originalTransactionName);
		return result;
	}
	
	/**
	 * 判断是否存在活动事务
	 * @return 是否存在活动事务
	 */
	public static boolean isActualTransactionActive() {
		return TransactionSynchronizationManager.isActualTransactionActive();
	}
	
	/**
	 * 提交事务后执行
	 * @param task task执行逻辑
	 */
	public static void executeAfterCommit(Runnable task) {
		executeAfterCommit(task, false);
	}
	
	/**
	 * 提交事务后执行
	 * @param task 任务
	 * @param discardOnNoTransaction 在无事务时是否丢弃任务，true-无事务时丢弃，false-无事务时提交任务
	 */
	public static void executeAfterCommit(Runnable task, boolean discardOnNoTransaction) {
		// With no transaction, the task runs at once on the caller's thread unless discarding was
		// asked for.
		if(!isActualTransactionActive()) {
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
						// The commit has already happened, so a failure here cannot undo it.
						task.run();
					}
					
					@Override
					public void afterCompletion(int status) {
						if(status == TransactionSynchronization.STATUS_ROLLED_BACK) {
							logger.info("transaction rollback, discard task");
						} else if(status == TransactionSynchronization.STATUS_COMMITTED) {
							// 任务已在 afterCommit 中执行
							logger.info("transaction committed");
						} else {
							logger.info("unknown transaction status: {}, discard task", status);
						}
					}
				});
	}
	
}
