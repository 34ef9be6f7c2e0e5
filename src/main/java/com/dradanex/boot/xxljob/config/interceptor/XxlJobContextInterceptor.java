/*
 * Wraps each job execution so the handler can read its parameters through XxlJobContext: it binds
 * a new context to the thread before the run and removes it afterwards.
 */
package com.dradanex.boot.xxljob.config.interceptor;

import com.dradanex.boot.xxljob.common.XxlJobContext;
import com.xxl.job.core.CloudtJobInterceptor;
import com.xxl.job.core.biz.model.ReturnT;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 任务线程上下文拦截器，在每次执行任务时，将任务上下文绑定到当前线程中，任务执行结束后，清理线程上下文
 *
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class XxlJobContextInterceptor implements CloudtJobInterceptor {

    @Override
    public boolean preExecute(@NotBlank String executorHandler, @Nullable String executorParams, int executorTimeout) {
        XxlJobContext.setXxlJobContext(new XxlJobContext(executorParams));
        // Always returns true, so this interceptor only sets up context and never stops a job from
        // running.
        return true;
    }

    @Override
    public void afterCompletion(@NotBlank String executorHandler, @Nullable String executorParams, ReturnT<String> result, @Nullable Throwable throwable) {
        // Cleared whatever the result or throwable, so a reused worker thread does not carry this
        // run's parameter into the next job.
        XxlJobContext.clearContext();
    }
}
