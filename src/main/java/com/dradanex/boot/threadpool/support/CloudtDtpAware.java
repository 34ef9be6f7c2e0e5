/*
 * Tracks which tasks are currently running in each dynamic thread pool so they can be inspected.
 * beforeExecute records a RunnableInfo under the pool name and the worker thread's name.
 * afterExecute removes that entry using the current thread's name, so both calls must happen on
 * the same worker thread for the entry to be cleared. Only DtpExecutor pools running DtpRunnable
 * tasks are tracked; other executors and tasks pass through untouched.
 */
package com.dradanex.boot.threadpool.support;

import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.dromara.dynamictp.core.aware.ExecutorAware;
import org.dromara.dynamictp.core.executor.DtpExecutor;
import org.dromara.dynamictp.core.support.task.runnable.DtpRunnable;
import org.slf4j.Logger;

/**
 * 运行中信息管理
 */
public class CloudtDtpAware implements ExecutorAware {
    private static final Logger logger = CloudtBootLoggerFactory.THREAD_POOL.getLogger(CloudtDtpAware.class);

    /**
     * 存放正在运行的线程及任务信息
     */
    private static final Map<String, Map<String, RunnableInfo>> runningMap = new ConcurrentHashMap<>(64);

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getName() {
        return "cloudt";
    }

    /**
     * Copies the outer map into a new HashMap but wraps each inner map as an unmodifiable view.
     * Callers cannot change the entries, yet they still see tasks added or removed after the call.
     */
    public static Map<String, Map<String, RunnableInfo>> getRunners() {
        Map<String, Map<String, RunnableInfo>> result = new HashMap<>(runningMap.size());
        for (Map.Entry<String, Map<String, RunnableInfo>> entry : runningMap.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
        }
        return result;
    }

    @Override
    public void beforeExecute(Executor executor, Thread thread, Runnable runnable) {
        ExecutorAware.super.beforeExecute(executor, thread, runnable);
        if (!(executor instanceof DtpExecutor) || !(runnable instanceof DtpRunnable)) {
            return;
        }

        DtpExecutor dtpExecutor = (DtpExecutor) executor;
        DtpRunnable dtpRunnable = (DtpRunnable) runnable;
        // The inner map is created before the thread-name check, so a pool can appear in the
        // results with an empty map.
        Map<String, RunnableInfo> runMap = runningMap.computeIfAbsent(dtpExecutor.getThreadPoolName(), k -> new ConcurrentHashMap<>());
        String key = thread.getName();
        if (key == null) {
            return;
        }

        // A thread runs one task at a time, so each thread name holds at most one entry. A later
        // task on the same thread replaces it.
        runMap.put(key, new RunnableInfo(dtpRunnable, thread));
    }

    @Override
    public void afterExecute(Executor executor, Runnable runnable, Throwable throwable) {
        ExecutorAware.super.afterExecute(executor, runnable, throwable);
        if (!(executor instanceof DtpExecutor) || !(runnable instanceof DtpRunnable)) {
            return;
        }

        DtpExecutor dtpExecutor = (DtpExecutor) executor;
        String key = Thread.currentThread().getName();
        if (key == null) {
            return;
        }

        // computeIfAbsent is used instead of get so the removal never acts on a null inner map,
        // but it leaves an empty map behind for a pool that was never recorded.
        runningMap.computeIfAbsent(dtpExecutor.getThreadPoolName(), k -> new ConcurrentHashMap<>()).remove(key);
    }

    public static class RunnableInfo {
        private final DtpRunnable runnable;
        private final Thread thread;
        private final StackTraceElement[] stackTraceElements;
        private final LocalDateTime startTime;

        public RunnableInfo(DtpRunnable runnable, Thread thread) {
            this.runnable = runnable;
            this.thread = thread;
            this.stackTraceElements = obtainStackTraceElements(runnable);
            this.startTime = LocalDateTime.now();
        }

        public String getName() {
            return runnable.getOriginRunnable().getClass().getName();
        }

        public Long getId() {
            return thread.getId();
        }

        /**
         * Formats each frame as class.method#line, for example com.example.Job.run#42, and returns
         * an empty list when no frames were captured.
         */
        public List<String> getStackNames() {
            if (ArrayUtil.isEmpty(stackTraceElements)) {
                return Collections.emptyList();
            }
            return Arrays.stream(stackTraceElements)
                    .map(t -> t.getClassName() + "." + t.getMethodName() + "#" + t.getLineNumber())
                    .collect(Collectors.toList());
        }

        public LocalDateTime getStartTime() {
            return startTime;
        }

        /**
         * Frames come only from a wrapped CloudtCoreTaskWrapper.CloudtRunnable; any other inner
         * task yields an empty array.
         */
        private static StackTraceElement[] obtainStackTraceElements(DtpRunnable dtpRunnable) {
            Runnable runnable = dtpRunnable.getRunnable();
            if (runnable instanceof CloudtCoreTaskWrapper.CloudtRunnable) {
                return ((CloudtCoreTaskWrapper.CloudtRunnable) runnable).getStackTraceElements();
            }
            return new StackTraceElement[0];
        }

    }
}
