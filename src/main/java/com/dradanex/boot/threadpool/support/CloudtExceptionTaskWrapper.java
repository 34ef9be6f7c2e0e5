/*
 * Wraps each task so any exception or error it throws is logged with its stack trace and then
 * rethrown, leaving the executor's own failure handling unchanged.
 */
package com.dradanex.boot.threadpool.support;

import org.dromara.dynamictp.core.support.task.wrapper.TaskWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装器
 */
public class CloudtExceptionTaskWrapper implements TaskWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(CloudtExceptionTaskWrapper.class);

    @Override
    public String name() {
        return "cloudt-exption";
    }

    @Override
    public Runnable wrap(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                LOG.error("异常：", e);
                // Rethrowing lets the failure still reach the thread pool after logging.
                throw e;
            }
        };
    }
}
