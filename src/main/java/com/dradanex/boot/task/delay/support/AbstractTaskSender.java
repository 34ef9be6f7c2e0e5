/*
 * Holds the steps that delay-task senders share. beforeSend and beforeCancel check type, key and
 * payload, then log the request. buildTask assembles a TaskInfo stamped with the current time, and
 * formatTime renders times for those logs. Subclasses supply send and cancel; nothing here stores
 * or schedules a task.
 */
package com.dradanex.boot.task.delay.support;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.task.delay.common.TaskInfo;
import com.dradanex.cloudt.core.task.delay.DelayTaskSender;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;

/**
 * 默认任务处理基础实现
 *
 */
public abstract class AbstractTaskSender implements DelayTaskSender {

    private static final Logger logger = CloudtBootLoggerFactory.JOB_DELAY.getLogger(AbstractTaskSender.class);

    protected static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 发送任务前的处理
     *
     * @param taskType  消息类型
     * @param taskKey   消息标识
     * @param payload   消息内容
     * @param delayTime 发送时间
     */
    protected <T extends Serializable> void beforeSend(String taskType, String taskKey, T payload, LocalDateTime delayTime) {
        // Each assertion throws on failure, so a blank type or key or a null payload stops the
        // send before anything is logged.
        Assert.notBlank(taskType, "任务类型为空");
        Assert.notBlank(taskKey, "任务标识为空");
        Assert.notNull(payload, "负载数据为空");
        // delayTime may be null; formatTime then logs an empty string.
        logger.info("发送延时任务：{}-{}：{}，预计处理时间：{}", taskType, taskKey, payload, formatTime(delayTime));
    }

    /**
     * 取消任务前的处理
     *
     * @param taskType 消息类型
     * @param taskKey  消息标识
     */
    protected void beforeCancel(String taskType, String taskKey) {
        Assert.notBlank(taskType, "任务类型为空");
        Assert.notBlank(taskKey, "任务标识为空");
        logger.info("取消延时任务：{}-{}", taskType, taskKey);
    }

    /**
     * 构建任务对象
     *
     * @param tenantId 租户ID
     * @param taskType 消息类型
     * @param taskKey  消息标识
     * @param payload  数据内容
     * @param <T>      数据类型
     * @return TaskInfo
     */
    public <T extends Serializable> TaskInfo<T> buildTask(Long tenantId, String taskType, String taskKey, T payload, LocalDateTime delayTime) {
        TaskInfo<T> taskInfo = new com.dradanex.cloudt.core.task.delay.TaskInfo<>();
        taskInfo.setTenantId(tenantId);
        taskInfo.setTaskType(taskType);
        taskInfo.setTaskKey(taskKey);
        taskInfo.setPayload(payload);
        // timeCreate records when the task was built, while delayTime carries when it is due.
        taskInfo.setTimeCreate(LocalDateTime.now());
        taskInfo.setDelayTime(delayTime);
        return taskInfo;
    }

    protected String formatTime(LocalDateTime dateTime) {
        // Null maps to an empty string so that logging a send without a delay time does not fail.
        if (dateTime == null) {
            return "";
        }
        return DATE_TIME_FORMATTER.format(dateTime);
    }
}
