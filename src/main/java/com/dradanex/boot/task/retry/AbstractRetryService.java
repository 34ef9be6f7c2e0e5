/*
 * Pages through stored retry tasks on a fixed delay, loads those due soon into an in-memory delay
 * queue, and runs each one on a single daemon consumer thread once its retry time arrives. The
 * scheduled job calls addRetryTaskToQueue, which feeds addRetryTask. On first use, addRetryTask
 * creates the queue wrapper, whose constructor starts the consumer thread. Before running a task,
 * the consumer takes a lock keyed by prefix, task ID and version, then asks the provider to claim
 * the attempt, and writes the outcome back only if executeTask was reached. Subclasses supply
 * enablement, limits, intervals and the task body, and generateNextRetryTime returns null when no
 * attempt remains, which addRetryTask treats as deletion.
 */
package com.dradanex.boot.task.retry;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.util.DatetimeUtil;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.LockUtil;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.util.Assert;

/**
 * 任务重试
 *
 */
public abstract class AbstractRetryService<T extends RetryTask> implements SchedulingConfigurer, RetryableService<T> {

    private static final Logger logger = CloudtBootLoggerFactory.JOB_RETRY.getLogger(AbstractRetryService.class);

    private final RetryTaskProvider<T> retryTaskProvider;
    protected final TenantDataIsolateProvider tenantDataIsolateProvider;

    /**
     * Created by initQueue on the first task that passes the time window in addRetryTask, so no
     * consumer thread exists before then.
     */
    private RetryTaskQueueWrapper<T> retryTaskQueueWrapper = null;

    protected AbstractRetryService(RetryTaskProvider<T> retryTaskProvider, TenantDataIsolateProvider tenantDataIsolateProvider) {
        this.retryTaskProvider = retryTaskProvider;
        this.tenantDataIsolateProvider = tenantDataIsolateProvider;
    }

    /**
     * 是否支持重试
     */
    protected abstract boolean supportRetry();

    /**
     * 最大重试次数
     */
    protected abstract int retryTimes();

    /**
     * 重试时间间隔
     */
    protected abstract List<Duration> retryIntervals();

    /**
     * 执行任务
     */
    protected abstract void executeTask(T retryTask);

    /**
     * 线程的名字前缀
     */
    protected String threadPrefix() {
        return "common-";
    }

    /**
     * 隔多久检查一次任务
     */
    protected Duration scheduleDelay() {
        return Duration.ofMinutes(30);
    }

    @Override
    public void configureTasks(@NonNull ScheduledTaskRegistrar taskRegistrar) {
        // A disabled service skips the scan but the job stays registered, and exceptions from the
        // scan are caught and logged here.
        taskRegistrar.addFixedDelayTask(() -> {
            if (!supportRetry()) {
                return;
            }
            try {
                addRetryTaskToQueue();
            } catch (Exception e) {
                logger.error("定时执行添加任务重试异常：", e);
            }
        }, scheduleDelay().toMillis());
    }

    @Override
    public void addRetryTask(T retryTask) {
        Assert.hasText(retryTask.getTaskId(), "任务ID为空");

        // A null retry time is what generateNextRetryTime returns when no attempt remains, so the
        // record is deleted instead of queued, and the message tells a disabled service apart from
        // an exhausted count.
        if (retryTask.getRetryTime() == null) {
            String msg = supportRetry() ? "已达最大重试次数" : "重试功能已禁用";
            logger.info("删除重试任务：{}，{}，{}",
                    retryTask.getTaskId(), retryTask.getRetryTimes(), msg);
            retryTaskProvider.deleteTask(retryTask.getTaskId(), msg);
            return;
        }

        // Past-due tasks are only logged and still queued, where their negative delay makes them
        // available at once. Tasks more than four scan periods ahead (two hours with the default
        // 30 minutes) are not queued and wait for a later scan.
        LocalDateTime now = LocalDateTime.now();
        // 执行时间已过
        if (retryTask.getRetryTime().isBefore(now)) {
            logger.info("任务已过期：{}, {}",
                    retryTask.getTaskId(), DatetimeUtil.toStr(retryTask.getRetryTime()));
        }

        // 执行时间太远
        if (retryTask.getRetryTime().isAfter(now.plusSeconds(scheduleDelay().toSeconds() * 4))) {
            logger.info("任务的执行时间还早，暂不加入队列：{}, {}",
                    retryTask.getTaskId(), DatetimeUtil.toStr(retryTask.getRetryTime()));
            return;
        }

        if (retryTaskQueueWrapper == null) {
            // 初始化队列
            initQueue();
        }

        retryTaskQueueWrapper.addTask(retryTask);
    }

    @Override
    public LocalDateTime generateNextRetryTime(LocalDateTime lastSendTime, int retryTimes) {
        if (!supportRetry()) {
            logger.info("重试已关闭，无需重试");
            return null;
        }

        // With max 3, counts 0, 1 and 2 get a next time and count 3 returns null.
        int max = retryTimes();
        if (retryTimes >= max) {
            logger.info("已达最大重试次数，不再重试");
            return null;
        }

        List<Duration> intervals = retryIntervals();
        if (CollUtil.isEmpty(intervals)) {
            logger.error("消息重试间隔未设置，无法重试");
            return null;
        }

        // 重试次数超出了重试间隔，取最后一个
        Duration interval = retryTimes > intervals.size() - 1 ? intervals.get(intervals.size() - 1)
                : intervals.get(retryTimes);

        // Example: intervals [1m, 5m, 30m] with retryTimes 4 is past index 2, so 30m is used. The
        // time is counted from lastSendTime rather than now, and toSeconds drops any sub-second
        // part.
        return lastSendTime.plusSeconds(interval.toSeconds());
    }

    /**
     * 添加任务到队列
     */
    private void addRetryTaskToQueue() {
        // Cursor paging: each query passes the last ID of the previous page and asks for up to 50,
        // and the loop ends only on an empty page.
        String lastTaskId = null;
        List<T> taskList;
        while (true) {
            taskList = retryTaskProvider.queryTask(lastTaskId, 50);
            if (CollUtil.isEmpty(taskList)) {
                break;
            }

            // 逐个加入队列，并记录最后处理的任务ID
            for (T task : taskList) {
                addRetryTask(task);
                lastTaskId = task.getTaskId();
            }
        }
    }

    private void initQueue() {
        // Capacity is 2000 queued tasks, and this callback runs on the consumer thread, once per
        // task taken from the queue.
        retryTaskQueueWrapper = new RetryTaskQueueWrapper<>(threadPrefix(), 2000, (task, size) -> {
            Throwable exp = null;
            // Held in an AtomicBoolean because the lambda cannot assign a local. It is set only
            // just before execution, so a failed claim or a disabled service does not write a
            // result in the finally block.
            AtomicBoolean executed = new AtomicBoolean(false);
            try {
                // The key includes the version, so attempts for different versions of one task do
                // not share a lock. Exceptions from the lock call or executeTask land in the catch
                // below.
                LockUtil.executeByLock(threadPrefix() + "retry-" + task.getTaskId() + "-" + task.getVersion(), () -> {
                    // 预占用重试机会
                    if (!retryTaskProvider.trySend(task.getTaskId(), task.getVersion())) {
                        logger.info("任务不需要再重试：{}, {}", task.getTaskId(), task.getVersion());
                        return null;
                    }
                    logger.info("重试任务：{}", task.getTaskId());

                    // 重试功能不支持
                    if (!supportRetry()) {
                        retryTaskProvider.updateRetryResult(task.getTaskId(), false, "自动重试功能未启用");
                        return null;
                    }

                    executed.set(true);
                    tenantDataIsolateProvider.byDefaultDirectly(() -> {
                        // 实际执行重试逻辑
                        executeTask(task);
                        return null;
                    });

                    logger.info("重试任务成功：{}", task.getTaskId());
                    return null;
                }, Duration.ofMinutes(1));
            } catch (Throwable e) {
                logger.error("执行重试任务异常：{}", task.getTaskId(), e);
                exp = e;
            } finally {
                // 重试结果更新
                if (executed.get()) {
                    try {
                        // Success is recorded when no throwable was caught, otherwise the full
                        // stack trace text is stored as the failure reason.
                        retryTaskProvider.updateRetryResult(task.getTaskId(), exp == null, exp == null ? null : ExceptionsUtil.stackTraceAllToString(exp));
                    } catch (Exception e) {
                        logger.error("更新任务重试结果异常：", e);
                    }
                }
            }
        });
    }

    /**
     * 重试消息队列操作
     */
    static class RetryTaskQueueWrapper<T extends RetryTask> {
        private final String threadPrefix;
        private final DelayQueue<DelayTask<T>> queue = new DelayQueue<>();
        /**
         * IDs of tasks currently waiting in the queue, used to drop duplicates. An ID is removed
         * when its task is taken, so a scan can queue the same task again while it runs.
         */
        private final Set<String> taskIdsAll = ConcurrentHashMap.newKeySet();
        private final int size;
        private final BiConsumer<T, Integer> consumer;

        public RetryTaskQueueWrapper(String threadPrefix, int size, BiConsumer<T, Integer> consumer) {
            this.threadPrefix = threadPrefix;
            this.size = size;
            this.consumer = consumer;
            consumeMessage();
        }

        /**
         * 添加任务到延时队列
         */
        public synchronized void addTask(T task) {
            String taskId = task.getTaskId();
            Assert.hasText(taskId, "添加重试队列失败，任务ID为空");
            // A duplicate or a full queue is skipped without deleting the task, so a later scan
            // can offer it again.
            if (taskIdsAll.contains(taskId)) {
                return;
            }
            if (queue.size() >= size) {
                logger.info("重试队列已满");
                return;
            }

            // 加入队列
            queue.add(new DelayTask<>(task));
            taskIdsAll.add(taskId);
        }

        /**
         * 创建队列消费线程
         */
        private void consumeMessage() {
            Runnable runnable = () -> {
                DelayTask<T> task;
                while (true) {
                    try {
                        // take blocks until the earliest task's delay is zero or negative. An
                        // interrupt is logged and the loop continues, so the thread does not stop
                        // on interruption.
                        task = queue.take();
                    } catch (InterruptedException e) {
                        // 不应该出现的异常
                        logger.error("从消息队列获取延迟任务异常", e);
                        continue;
                    }

                    // 延时任务处理
                    taskIdsAll.remove(task.getRetryTask().getTaskId());
                    try {
                        consumer.accept(task.getRetryTask(), queue.size());
                    } catch (Exception e) {
                        logger.error("延时任务处理异常：", e);
                    }
                }
            };

            // As a daemon, the thread does not keep the JVM alive, and it is named from the
            // prefix, for example common-retry.
            Thread threadConsumer = DaemonThreadFactory.INSTANCE.newThread(runnable);
            threadConsumer.setName(threadPrefix + "retry");
            threadConsumer.setDaemon(true);
            threadConsumer.setUncaughtExceptionHandler((t, e) -> logger.error("重试服务异常：", e));
            threadConsumer.start();
        }
    }

    /**
     * 延迟重试任务
     */
    static class DelayTask<T extends RetryTask> implements Delayed {
        private final T retryTask;

        private final LocalDateTime sendTime;

        public DelayTask(T retryTask) {
            this.retryTask = retryTask;
            // The retry time is read once here and fixes this entry's position in the queue.
            this.sendTime = retryTask.getRetryTime();

            Assert.notNull(sendTime, "重试时间为空");
        }

        /**
         * 返回距离延迟时间还有多少，负数代表已过延迟时间
         */
        @Override
        public long getDelay(@NonNull TimeUnit unit) {
            // Recomputed from now on every call. Example: sendTime 10 seconds ahead in
            // milliseconds gives 10000, and a past sendTime gives a negative value.
            Duration duration = Duration.between(LocalDateTime.now(), sendTime);
            return unit.convert(duration);
        }

        /**
         * 比较大小的时候用到了
         */
        @Override
        public int compareTo(@NonNull Delayed o) {
            // Orders entries by sendTime so the queue head is the earliest due task, and a Delayed
            // of another type compares as equal.
            if (o == this) {
                return 0;
            }
            if (o instanceof DelayTask<?> msg) {
                return getSendTime().compareTo(msg.getSendTime());
            }
            return 0;
        }

        public T getRetryTask() {
            return retryTask;
        }

        public LocalDateTime getSendTime() {
            return sendTime;
        }
    }
}
