/*
 * Serializable base record for a retry task, holding a non-blank task ID, a version number, a
 * retry count and the scheduled retry time; Lombok generates its accessors, equals, hashCode and
 * toString.
 */
package com.dradanex.boot.task.retry;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 重试任务最基础的数据，实现应该继承该类
 */
@Data
public class RetryTask implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -4470530632535228892L;

    /**
     * 任务ID
     */
    @NotBlank
    private String taskId;

    /**
     * 版本号
     */
    private int version;

    /**
     * 重试次数
     */
    private int retryTimes;

    /**
     * 定时重试时间
     */
    private LocalDateTime retryTime;
}
