package com.dradanex.boot.task.retry;

import java.time.LocalDateTime;

import javax.validation.constraints.NotNull;

public interface RetryableService<T extends RetryTask> {
    /**
     * 添加重试任务
     */
    void addRetryTask(@NotNull T retryTask);

    /**
     * 生成重试时间
     *
     * @param lastSendTime 上次重试时间
     * @param retryTimes 已重试次数
     * @return 如果不再重试，即为空
     */
    LocalDateTime generateNextRetryTime(@NotNull LocalDateTime lastSendTime, int retryTimes);
}
