/*
 * Wraps each xxl-job task run with a log trace id: the id is put before the handler executes and
 * cleared after it completes, with the interceptor ordered at highest precedence.
 */
package com.dradanex.boot.xxljob.config;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.xxl.job.core.CloudtJobInterceptor;
import com.xxl.job.core.biz.model.ReturnT;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * xxl-job 任务拦截器
 * 任务开始时生成 traceId
 * 任务结束时需要拦截，清除 traceId
 *
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
class JobTrace extends AbstractLogTraceHandler implements CloudtJobInterceptor {

    public JobTrace(String traceIdPrefix) {
        super(traceIdPrefix);
    }

    /**
     * 在任务执行前，添加 traceId
     */
    @Override
    public boolean preExecute(@NotBlank String executorHandler, @Nullable String executorParams, int executorTimeout) {
        // The trace id is put unconditionally, whatever the handler name or parameters.
        super.putTraceId();
        return true;
    }

    @Override
    public void afterCompletion(@NotBlank String executorHandler, @Nullable String executorParams, ReturnT<String> result, @Nullable Throwable throwable) {
        // Clears the id even when a throwable is passed in, so failed runs are cleaned up too.
        super.clearTraceId();
    }
}
