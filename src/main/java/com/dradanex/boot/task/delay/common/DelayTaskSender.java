/*
 * Contract to schedule a typed, keyed serializable payload, optionally for a given time, and to
 * cancel it by type and key.
 */
package com.dradanex.boot.task.delay.common;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 延时任务发送接口
 *
 */
public interface DelayTaskSender {

    <T extends Serializable> void send(String taskType, String taskKey, T payload, LocalDateTime delayTime);

    <T extends Serializable> void send(String taskType, String taskKey, T payload);

    void cancel(String taskType, String taskKey);
}
