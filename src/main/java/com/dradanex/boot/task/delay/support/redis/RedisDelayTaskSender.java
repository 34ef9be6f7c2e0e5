/*
 * Schedules and cancels delayed tasks in Redis. Each task is a member of a sorted set named by the
 * task group, scored by its due time in epoch seconds, with its built record kept in a hash under
 * the group's data key; both use the key "taskType:taskKey". Send and cancel first run the
 * base-class hook, then make both Redis writes inside the default-tenant scope and wrap any
 * failure there in a BusinessException.
 */
package com.dradanex.boot.task.delay.support.redis;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.task.delay.support.AbstractTaskSender;
import com.dradanex.boot.task.delay.support.TaskHelper;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisDelayTaskSender extends AbstractTaskSender {

    private static final Logger logger = CloudtBootLoggerFactory.JOB_DELAY.getLogger(RedisDelayTaskSender.class);

    private final RedisTemplate<Object, Object> redisTemplate;

    private final TenantDataIsolateProvider tenantDataIsolateProvider;

    private final TenantClientProvider tenantClientProvider;

    private final String taskGroup;

    private final String taskDataPrefix;

    /**
     * Due times are read as UTC+8 wall-clock time, so a given LocalDateTime scores 8 hours (28800
     * s) lower than if read as UTC.
     */
    private static final ZoneOffset ZONE_OFFSET = ZoneOffset.ofHours(8);

    public RedisDelayTaskSender(RedisTemplate<Object, Object> redisTemplate,
                                TenantClientProvider tenantClientProvider, TenantDataIsolateProvider tenantDataIsolateProvider, String taskGroup) {
        this.redisTemplate = redisTemplate;
        this.tenantDataIsolateProvider = tenantDataIsolateProvider;
        this.tenantClientProvider = tenantClientProvider;
        this.taskGroup = taskGroup;
        // For example, group "orders" gives the hash key "orders-data".
        this.taskDataPrefix = TaskHelper.packTaskDataKey(taskGroup);
    }

    @Override
    public <T extends Serializable> void send(String taskType, String taskKey, T payload, LocalDateTime delayTime) {
        // A null delay makes the task due at once, scored with the current time.
        LocalDateTime delay = delayTime == null ? LocalDateTime.now() : delayTime;
        this.beforeSend(taskType, taskKey, payload, delay);
        String key = TaskHelper.packTaskKey(taskType, taskKey);
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        // The tenant is taken from the session and stored in the task record, falling back to the
        // default tenant id when there is none.
        Long tenantId = tenant == null ? TenantConstant.DEFAULT_TENANT_ID: tenant.getId();
        try {
            tenantDataIsolateProvider.byDefaultDirectly(() -> {
                // A re-send with the same type and key replaces the score and record instead of
                // adding a second entry.
                redisTemplate.opsForZSet().add(taskGroup, key, delay.toEpochSecond(ZONE_OFFSET));
                redisTemplate.opsForHash().put(taskDataPrefix, key, buildTask(tenantId, taskType, taskKey, payload, delay));
                return null;
            });
        } catch (Exception e) {
            throw new BusinessException("发送任务失败", e);
        }
    }

    @Override
    public <T extends Serializable> void send(String taskType, String taskKey, T payload) {
        // Passes a null delay, so the task is due immediately.
        this.send(taskType, taskKey, payload, null);
    }

    @Override
    public void cancel(String taskType, String taskKey) {
        this.beforeCancel(taskType, taskKey);
        String key = TaskHelper.packTaskKey(taskType, taskKey);
        try {
            tenantDataIsolateProvider.byDefaultDirectly(() -> {
                // Removes the same packed key from both structures; absent entries are no-ops in
                // Redis.
                redisTemplate.opsForZSet().remove(taskGroup, key);
                redisTemplate.opsForHash().delete(taskDataPrefix, key);
                return null;
            });
        } catch (Exception e) {
            throw new BusinessException("取消任务失败", e);
        }
    }
}
