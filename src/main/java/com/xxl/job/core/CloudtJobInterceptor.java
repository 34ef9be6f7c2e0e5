package com.xxl.job.core;

import com.xxl.job.core.biz.model.ReturnT;

/**
 * 任务执行拦截器，在每个任务执行前后调用
 */
public interface CloudtJobInterceptor {

    /**
     * 任务执行前
     *
     * @param executorHandler 任务处理器名称
     * @param executorParams  任务参数
     * @param executorTimeout 超时时间（秒），未知时为0
     * @return 是否继续执行任务
     */
    boolean preExecute(String executorHandler, String executorParams, int executorTimeout);

    /**
     * 任务执行完成后
     *
     * @param executorHandler 任务处理器名称
     * @param executorParams  任务参数
     * @param result          执行结果
     * @param throwable       执行异常
     */
    void afterCompletion(String executorHandler, String executorParams, ReturnT<String> result, Throwable throwable);
}
