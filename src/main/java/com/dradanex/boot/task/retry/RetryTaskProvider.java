package com.dradanex.boot.task.retry;

import java.util.List;

import javax.validation.constraints.NotBlank;

/**
 * 定时任务的重试接口
 */
public interface RetryTaskProvider<T extends RetryTask> {
    /**
     * 分页查询需要重试的任务
     *
     * @param lastTaskId 分页起点的任务编号
     * @param pageSize   每页数据条数
     */
    List<T> queryTask(String lastTaskId, int pageSize);

    /**
     * 没有了重试时间，删除重试任务
     *
     * @param reason 为什么删除
     */
    void deleteTask(@NotBlank String taskId, String reason);

    /**
     * 尝试占用发送
     *
     * @param taskId  任务ID
     * @param version 任务版本号
     * @return 是否成功
     */
    boolean trySend(@NotBlank String taskId, Integer version);

    /**
     * 更新任务重试信息
     */
    void updateRetryResult(String taskId, boolean success, String stackTrace);
}
