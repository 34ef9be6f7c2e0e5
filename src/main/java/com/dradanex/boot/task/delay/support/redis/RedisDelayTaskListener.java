/*
 * Polls Redis on a fixed delay for due tasks and dispatches them to the registered handlers inside
 * the task's tenant context. A sorted set named taskGroup holds task keys scored by due time in
 * epoch seconds. A hash named taskGroup plus "-data" holds each key's TaskInfo. Polling starts
 * only after both registerHandler and configureTasks have run, in either order, since each calls
 * registerTask, which returns early until both the handler map and the registrar exist.
 */
package com.dradanex.boot.task.delay.support.redis;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.task.delay.common.DelayTaskHandler;
import com.dradanex.boot.task.delay.support.DelayTaskListener;
import com.dradanex.boot.task.delay.support.TaskHelper;
import com.dradanex.cloudt.core.task.delay.TaskInfo;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

public class RedisDelayTaskListener<T extends Serializable> implements DelayTaskListener<T>, SchedulingConfigurer {

    private static final Logger logger = CloudtBootLoggerFactory.JOB_DELAY.getLogger(RedisDelayTaskListener.class);

    private final RedisTemplate<Object, Object> redisTemplate;

    private final TenantDataIsolateProvider tenantDataIsolateProvider;

    private final TenantClientProvider tenantClientProvider;

    private final String taskGroup;

    /**
     * 监听数据的时间间隔
     */
    private final Duration interval;

    /**
     * 延时任务处理器
     */
    private Map<String, Set<DelayTaskHandler<T>>> taskHandlers;

    private ScheduledTaskRegistrar scheduledTaskRegistrar;

    /**
     * "Now" is turned into epoch seconds at UTC+8, so scores must use the same offset for tasks to
     * fire on time.
     */
    private static final ZoneOffset ZONE_OFFSET = ZoneOffset.ofHours(8);

    private final String taskDataPrefix;

    public RedisDelayTaskListener(RedisTemplate<Object, Object> redisTemplate, TenantDataIsolateProvider tenantDataIsolateProvider,
                                  TenantClientProvider tenantClientProvider, String taskGroup, Duration interval) {
        this.redisTemplate = redisTemplate;
        this.tenantClientProvider = tenantClientProvider;
        this.tenantDataIsolateProvider = tenantDataIsolateProvider;
        this.taskGroup = taskGroup;
        this.interval = interval;
        // E.g. taskGroup "delay" gives the data hash key "delay-data".
        this.taskDataPrefix = TaskHelper.packTaskDataKey(taskGroup);
    }

    @Override
    public void registerHandler(Map<String, Set<DelayTaskHandler<T>>> delayTaskHandlers) {
        logger.info("Redis获取延时任务时间间隔：{}s", interval.toSeconds());
        this.taskHandlers = delayTaskHandlers;
        this.registerTask();
    }

    @Override
    public void configureTasks(@NonNull ScheduledTaskRegistrar taskRegistrar) {
        this.scheduledTaskRegistrar = taskRegistrar;
        this.registerTask();
    }

    private void registerTask() {
        if (CollUtil.isEmpty(taskHandlers)) {
            return;
        }
        if (scheduledTaskRegistrar == null) {
            return;
        }
        // 拉取消息
        scheduledTaskRegistrar.addFixedDelayTask(this::pullTopic, interval.toMillis());
    }

    private void pullTopic() {
        try {
            // Failures are only logged at info level; the next pull still runs on schedule.
            execPull();
        } catch (Exception e) {
            logger.info("Redis获取延时任务失败", e);
        }
    }

    private void execPull() throws Exception {
        // 读取Redis中到期的任务
        Set<Object> taskList = redisTemplate.opsForZSet().rangeByScore(taskGroup, 0, LocalDateTime.now().toEpochSecond(ZONE_OFFSET));
        if (CollUtil.isNotEmpty(taskList)) {
            taskList.forEach(key -> {
                Object value = redisTemplate.opsForHash().get(taskDataPrefix, key);
                // A key with no data in the hash is skipped but still removed from the sorted set
                // below.
                if (value != null) {
                    // The data is deleted before handlers run, so a task whose handlers fail is
                    // not run again.
                    redisTemplate.opsForHash().delete(taskDataPrefix, key);
                    TaskInfo<T> taskInfo = (TaskInfo<T>) value;
                    Set<DelayTaskHandler<T>> handlers = taskHandlers.get(taskInfo.getTaskType());
                    if (CollUtil.isEmpty(handlers)) {
                        logger.warn("未找到延时任务【{}】的处理器", taskInfo.getTaskType());
                        // Returning here skips the sorted-set removal below; the next pull removes
                        // the key once it finds the data missing.
                        return ;
                    }
                    // Every handler for the type runs, each in its own try, so one handler's
                    // exception does not stop the others; the boolean results are ignored.
                    this.executeForTenant(taskInfo.getTenantId(), () -> {
                        handlers.forEach(service -> {
                            logger.info("延时任务【{}】的消息：{}", service.getClass().getName(), taskInfo);
                            try {
                                service.execute(taskInfo);
                            } catch (Exception e) {
                                logger.info("延时任务处理异常：", e);
                            }
                        });
                        return null;
                    });
                }
                // Runs for each key that did not return early above, whether or not it had data.
                redisTemplate.opsForZSet().remove(taskGroup, key);
            });
        }
    }

    /**
     * 租户方法范围
     *
     * @param tenantId 租户ID
     * @param supplier 具体执行方法
     */
    private void executeForTenant(Long tenantId, Supplier<Void> supplier) {
        // 忽略默认租户自身处理
        if (tenantId == null || tenantId.longValue() == TenantConstant.DEFAULT_TENANT_ID.longValue()) {
            supplier.get();
        } else {
            SysTenantDTO tenant = tenantClientProvider.getTenant(tenantId);
            // An unknown tenant drops the task, because its data is already deleted and no handler
            // runs.
            if (tenant == null) {
                logger.error("租户不存在：{}", tenantId);
                return ;
            }
            // 切换租户数据后执行方法
            tenantDataIsolateProvider.byTenantDirectly(supplier, tenant);
        }
    }
}
