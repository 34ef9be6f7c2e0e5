package com.dradanex.boot.task.delay.common;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 延时任务信息
 *
 * @param <T> 负载数据类型
 */
public class TaskInfo<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 6405936158457286921L;

    /**
     * 发送任务时的租户
     */
    private Long tenantId;

    /**
     * 任务类型
     */
    private String taskType;

    /**
     * 任务标识
     */
    private String taskKey;

    /**
     * 负载数据
     */
    private T payload;

    /**
     * 创建时间
     */
    private LocalDateTime timeCreate;

    /**
     * 预计执行时间
     */
    private LocalDateTime delayTime;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public LocalDateTime getTimeCreate() {
        return timeCreate;
    }

    public void setTimeCreate(LocalDateTime timeCreate) {
        this.timeCreate = timeCreate;
    }

    public LocalDateTime getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(LocalDateTime delayTime) {
        this.delayTime = delayTime;
    }

    @Override
    public String toString() {
        return "TaskInfo{tenantId=" + tenantId + ", taskType='" + taskType + "', taskKey='" + taskKey
                + "', payload=" + payload + ", timeCreate=" + timeCreate + ", delayTime=" + delayTime + '}';
    }
}
