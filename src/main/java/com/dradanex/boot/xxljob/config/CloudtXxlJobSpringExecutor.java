package com.dradanex.boot.xxljob.config;

import com.xxl.job.core.CloudtJobInterceptor;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.context.XxlJobContext;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 执行器：注册任务处理器时包装上{@link CloudtJobInterceptor}
 */
class CloudtXxlJobSpringExecutor extends XxlJobSpringExecutor {

    private final List<CloudtJobInterceptor> interceptors;

    CloudtXxlJobSpringExecutor(List<CloudtJobInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    @Override
    protected void registJobHandler(XxlJob xxlJob, Object bean, Method executeMethod) {
        super.registJobHandler(xxlJob, bean, executeMethod);
        String name = xxlJob.value();
        IJobHandler handler = loadJobHandler(name);
        if (handler != null && !interceptors.isEmpty()) {
            registJobHandler(name, new InterceptedJobHandler(name, handler, interceptors));
        }
    }

    static class InterceptedJobHandler extends IJobHandler {
        private final String name;
        private final IJobHandler handler;
        private final List<CloudtJobInterceptor> interceptors;

        InterceptedJobHandler(String name, IJobHandler handler, List<CloudtJobInterceptor> interceptors) {
            this.name = name;
            this.handler = handler;
            this.interceptors = interceptors;
        }

        @Override
        public void execute() throws Exception {
            String param = XxlJobHelper.getJobParam();
            for (CloudtJobInterceptor interceptor : interceptors) {
                if (!interceptor.preExecute(name, param, 0)) {
                    XxlJobHelper.handleFail("任务被拦截：" + interceptor.getClass().getName());
                    return;
                }
            }
            Exception exp = null;
            try {
                handler.execute();
            } catch (Exception e) {
                exp = e;
                throw e;
            } finally {
                XxlJobContext context = XxlJobContext.getXxlJobContext();
                ReturnT<String> result = exp != null ? ReturnT.FAIL
                        : new ReturnT<>(context.getHandleCode(), context.getHandleMsg());
                for (int i = interceptors.size() - 1; i >= 0; i--) {
                    interceptors.get(i).afterCompletion(name, param, result, exp);
                }
            }
        }

        @Override
        public void init() throws Exception {
            handler.init();
        }

        @Override
        public void destroy() throws Exception {
            handler.destroy();
        }
    }
}
