/*
 * Builds DynamicTP executors on demand and registers them by name, so a later call with the same
 * name reuses and retunes the running pool instead of creating another. The public overloads fill
 * missing arguments with null or false and all end in the private synchronized createThreadPool.
 * That method fills blank or null settings with defaults, then checks the registry. An existing
 * pool is resized through updateExecutor; otherwise ThreadPoolBuilder makes a new pool of the
 * flagged kind, whose tasks are wrapped by CloudtCoreTaskWrapper.
 */
package com.dradanex.boot.threadpool.common;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.threadpool.support.CloudtCoreTaskWrapper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.dromara.dynamictp.common.em.RejectedTypeEnum;
import org.dromara.dynamictp.common.queue.VariableLinkedBlockingQueue;
import org.dromara.dynamictp.core.DtpRegistry;
import org.dromara.dynamictp.core.executor.DtpExecutor;
import org.dromara.dynamictp.core.executor.NamedThreadFactory;
import org.dromara.dynamictp.core.support.ExecutorAdapter;
import org.dromara.dynamictp.core.support.ExecutorWrapper;
import org.dromara.dynamictp.core.support.ThreadPoolBuilder;
import org.dromara.dynamictp.core.support.task.wrapper.TaskWrapper;
import org.slf4j.Logger;

/**
 * 创建线程池，registry, threadFactory, wrapper, queue
 */
public class ThreadPoolHolder {

    private static final Logger LOG = CloudtBootLoggerFactory.THREAD_POOL.getLogger(ThreadPoolHolder.class);

    /**
     * Suffix of the default pool name; with the default prefix the full name becomes
     * cloudT-common-cloudT-dtp-common.
     */
    public static final String THREAD_POOL_NAME = "cloudT-dtp-common";
    private static final String THREAD_PREFIX = "cloudT-common-";
    /**
     * Read once when the class loads and used as the default maximum pool size, raised to the core
     * size when that is larger.
     */
    private static final int THREAD_MAX_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * Nothing here changes it from true; when false, existsRegistry reports no pool and new
     * executors are not registered, so each call would build a fresh pool.
     */
    private static boolean dtpEnabled = true;

    protected ThreadPoolHolder() {

    }

    public static ThreadPoolExecutor createThreadPool() {
        return createThreadPool(null, null, null);
    }

    public static ThreadPoolExecutor createThreadPool(final String threadPrefix) {
        return createThreadPool(threadPrefix, null, null);
    }

    public static ThreadPoolExecutor createThreadPool(final String threadPrefix, final Integer coreSize) {
        return createThreadPool(threadPrefix, coreSize, null);
    }

    /**
     * A null pool name makes the name derive from the prefix, so different prefixes give different
     * registered pools.
     */
    public static ThreadPoolExecutor createThreadPool(final String threadPrefix, final Integer coreSize, final Integer maxSize) {
        return createThreadPool(null, threadPrefix, coreSize, maxSize);
    }

    public static ThreadPoolExecutor createThreadPool(final String threadPoolName, final String threadPrefix,
                                                      final Integer coreSize, final Integer maxSize) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, null);
    }

    public static ThreadPoolExecutor createThreadPool(final String threadPoolName, final String threadPrefix,
                                                      final Integer coreSize, final Integer maxSize, final Integer queueCapacity) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, queueCapacity, false, false, false, false);
    }

    /**
     * Same defaults as the plain overload; only the boolean flag passed down changes, and it picks
     * the builder method.
     */
    public static ThreadPoolExecutor createThreadPoolEager(final String threadPoolName, final String threadPrefix,
                                                           final Integer coreSize, final Integer maxSize, final Integer queueCapacity) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, queueCapacity, true, false, false, false);
    }

    public static ThreadPoolExecutor createThreadPoolOrdered(final String threadPoolName, final String threadPrefix,
                                                             final Integer coreSize, final Integer maxSize, final Integer queueCapacity) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, queueCapacity, false, true, false, false);
    }

    public static ThreadPoolExecutor createThreadPoolPriority(final String threadPoolName, final String threadPrefix,
                                                              final Integer coreSize, final Integer maxSize, final Integer queueCapacity) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, queueCapacity, false, false, false, true);
    }

    public static ThreadPoolExecutor createThreadPoolScheduled(final String threadPoolName, final String threadPrefix,
                                                               final Integer coreSize, final Integer maxSize, final Integer queueCapacity) {
        return createThreadPool(threadPoolName, threadPrefix, coreSize, maxSize, queueCapacity, false, false, true, false);
    }

    /**
     * Synchronized on the class so the registry check and the registration act as one step, and
     * two threads asking for the same new name cannot both build a pool. The flags are tested in
     * the order eager, ordered, scheduled, priority, so the first true one wins. No flag applies
     * when the name is already registered.
     */
    private static synchronized ThreadPoolExecutor createThreadPool(String threadPoolName, String threadPrefix,
                                                                    final Integer coreSize, final Integer maxSize,
                                                                    final Integer queueCapacity, boolean eager, boolean order,
                                                                    boolean scheduled, boolean priority) {
        threadPrefix = CharSequenceUtil.blankToDefault(threadPrefix, THREAD_PREFIX);
        threadPoolName = CharSequenceUtil.blankToDefault(threadPoolName, threadPrefix + THREAD_POOL_NAME);
        // Example on an 8-CPU machine: coreSize and maxSize both null give core 1 and max 8, while
        // coreSize 12 with maxSize null gives max 12, so core never exceeds the default max.
        final Integer actualCoreSize = ObjectUtil.defaultIfNull(coreSize, 1);
        final Integer actualMaxSize = ObjectUtil.defaultIfNull(maxSize, Math.max(THREAD_MAX_SIZE, actualCoreSize));

        // For an existing pool the new sizes and prefix are applied and the registered instance is
        // returned; its kind and queue type stay as first built.
        if (existsRegistry(threadPoolName)) {
            updateExecutor(threadPoolName, threadPrefix, actualCoreSize, actualMaxSize, queueCapacity);
            return DtpRegistry.getDtpExecutor(threadPoolName);
        }

        // When the queue is full and all threads are busy, the caller-runs policy runs the task on
        // the submitting thread. On shutdown the pool waits up to 120 seconds for queued tasks,
        // and queue capacity defaults to 256.
        final var executorBuilder = ThreadPoolBuilder.newBuilder()
                .threadPoolName(threadPoolName)
                .threadFactory(threadPrefix)
                .corePoolSize(actualCoreSize)
                .maximumPoolSize(actualMaxSize)
                .queueCapacity(ObjectUtil.defaultIfNull(queueCapacity, 256))
                .taskWrappers(taskWrappers())
                .rejectedExecutionHandler(RejectedTypeEnum.CALLER_RUNS_POLICY.getName())
                .awaitTerminationSeconds(120)
                .waitForTasksToCompleteOnShutdown(true);
        DtpExecutor executor = null;
        if (eager) {
            executor = executorBuilder.buildEager();
        } else if (order) {
            executor = executorBuilder.buildOrdered();
        } else if (scheduled) {
            executor = (DtpExecutor) executorBuilder.buildScheduled();
        } else if (priority) {
            executor = executorBuilder.buildPriority();
        } else {
            executor = executorBuilder.buildDynamic();
        }
        if (dtpEnabled) {
            // Registered under the pool name, which is what existsRegistry and updateExecutor look
            // up on later calls.
            DtpRegistry.registerExecutor(ExecutorWrapper.of(executor), "cloudt");
        }
        return executor;
    }


    /**
     * The resize order matters because a thread pool rejects a core size above its maximum.
     * Example: a pool at core 2, max 4 asked for core 6, max 8 raises max to 8 first, then core to
     * 6. Asked for core 1, max 2 from core 4, max 8, it lowers core first, then max.
     */
    private static void updateExecutor(String threadPoolName, String threadPrefix, int coreSize, int maxSize, Integer queueCapacity) {
        ExecutorAdapter<?> executor = DtpRegistry.getExecutorWrapper(threadPoolName).getExecutor();
        if (coreSize > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxSize);
            executor.setCorePoolSize(coreSize);
        } else {
            executor.setCorePoolSize(coreSize);
            executor.setMaximumPoolSize(maxSize);
        }
        // Only threads created after this point get the new name prefix; threads already running
        // keep their names.
        if (executor instanceof DtpExecutor dtpExecutor) {
            dtpExecutor.setThreadFactory(new NamedThreadFactory(threadPrefix));
        }
        BlockingQueue<Runnable> queue = executor.getQueue();
        if (queue instanceof VariableLinkedBlockingQueue && queueCapacity != null) {
            // Size plus remaining capacity is the queue's total capacity: 10 queued and 246 free
            // gives 256. It is changed only when that differs from the requested value. A null
            // request or another queue type leaves the queue as it is.
            int capacity = queue.size() + queue.remainingCapacity();
            if (!Objects.equals(capacity, queueCapacity)) {
                ((VariableLinkedBlockingQueue<Runnable>) queue).setCapacity(queueCapacity);
                executor.onRefreshQueueCapacity(queueCapacity);
            }
        }
    }

    /**
     * Checks the name against all registered executor names, so a pool registered elsewhere under
     * the same name is also reused and resized.
     */
    private static boolean existsRegistry(String threadPoolName) {
        if (!dtpEnabled) {
            return false;
        }
        return DtpRegistry.getAllExecutorNames().contains(threadPoolName);
    }

    /**
     * A new wrapper is made for each pool, so each pool holds its own lazily loaded properties
     * reference.
     */
    private static List<TaskWrapper> taskWrappers() {
        return List.of(new CloudtCoreTaskWrapper());
    }


}
