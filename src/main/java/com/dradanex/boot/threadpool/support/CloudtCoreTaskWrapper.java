/*
 * Wraps each task submitted to a pool in a SkyWalking trace wrapper, runs it with context handled
 * by a ContextTransferDelegate, and can record the submitter's stack trace. wrap runs on the
 * submitting thread and calls getContext there. CloudtRunnable later calls setContext on the
 * worker thread before the task and clearContext after it.
 */
package com.dradanex.boot.threadpool.support;

import com.dradanex.boot.CloudtSpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.threadpool.config.ThreadPoolProperties;

import org.apache.skywalking.apm.toolkit.trace.RunnableWrapper;
import org.dromara.dynamictp.core.support.task.wrapper.TaskWrapper;
import org.slf4j.Logger;

/**
 * 内置异步任务包装器
 */
public class CloudtCoreTaskWrapper implements TaskWrapper {
    private static final Logger LOG = CloudtBootLoggerFactory.THREAD_POOL.getLogger(CloudtCoreTaskWrapper.class);

    private ThreadPoolProperties threadPoolProperties;

    @Override
    public String name() {
        return "cloudt-core";
    }

    @Override
    public Runnable wrap(Runnable runnable) {
        StackTraceElement[] stackTraceElements = null;
        try {
            // Looked up once and cached. If no ThreadPoolProperties bean is available, the field
            // stays null, stack traces stay off, and the lookup is tried again on the next task.
            if (threadPoolProperties == null) {
                threadPoolProperties = CloudtSpringContextHolder.getApplicationContext()
                        .getBeanProvider(ThreadPoolProperties.class)
                        .getIfAvailable();
            }
            boolean supportStackTrace = threadPoolProperties != null
                    && Boolean.TRUE.equals(threadPoolProperties.getEnableStackTrace());
            // When enabled, the trace is taken at submit time, so it shows who queued the task. If
            // anything in this block throws, the array stays null rather than empty.
            stackTraceElements = supportStackTrace ? Thread.currentThread().getStackTrace() : new StackTraceElement[0];
        } catch (Exception e) {
            LOG.error("获取调用者堆栈信息异常：", e);
        }

        final ContextTransferDelegate contextTransferDelegate = ContextTransferDelegate.getInstance();
        contextTransferDelegate.getContext();
        return new CloudtRunnable(RunnableWrapper.of(runnable), stackTraceElements, contextTransferDelegate);
    }


    static class CloudtRunnable implements Runnable {
        private final Runnable original;
        private final StackTraceElement[] stackTraceElements;
        private final ContextTransferDelegate contextTransferDelegate;

        public CloudtRunnable(Runnable original, StackTraceElement[] stackTraceElements, ContextTransferDelegate contextTransferDelegate) {
            this.original = original;
            this.stackTraceElements = stackTraceElements;
            this.contextTransferDelegate = contextTransferDelegate;
        }

        @Override
        public void run() {
            contextTransferDelegate.setContext();
            try {
                original.run();
            } catch (Throwable throwable) {
                LOG.error("异步任务异常：", throwable);
                // Rethrown after logging so the executor still sees the failure; the finally block
                // clears the context so the reused worker thread does not carry it into its next
                // task.
                throw throwable;
            } finally {
                contextTransferDelegate.clearContext();
            }
        }

        public Runnable getOriginal() {
            return original;
        }

        public StackTraceElement[] getStackTraceElements() {
            return stackTraceElements;
        }

    }
}
