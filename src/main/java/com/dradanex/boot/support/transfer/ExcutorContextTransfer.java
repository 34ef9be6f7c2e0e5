/*
 * Moves the executor context between threads: getContext reads the current thread's
 * ExecutorContextHolder value, setContext installs a given value as a SYNC-sourced context, and
 * clearContext removes it.
 */
package com.dradanex.boot.support.transfer;

import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.threadpool.common.ContextTransfer;

/**
 * 线程池 上下文传递
 *
 */
public class ExcutorContextTransfer implements ContextTransfer<ExecutorContextHolder.ExecutorContext> {
    @Override
    public ExecutorContextHolder.ExecutorContext getContext() {
        return ExecutorContextHolder.get();
    }

    @Override
    public void setContext(ExecutorContextHolder.ExecutorContext context) {
        ExecutorContextHolder.create(ExecutorContextHolder.Source.SYNC, context, false);
    }

    public void clearContext() {
        ExecutorContextHolder.clear();
    }
}
