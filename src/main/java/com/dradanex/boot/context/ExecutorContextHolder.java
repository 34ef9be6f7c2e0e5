/*
 * Records, per thread, which kind of entry point is running the current work, such as a web
 * request, a scheduled job, a message queue or an async thread. Contexts can nest and form a
 * chain. create stores a context in a ThreadLocal and puts the source name in the logging MDC
 * under a fixed key, so log lines carry it. get reads the context back, and clear removes both the
 * context and the MDC entry. Pooled threads keep these values until clear runs.
 */
package com.dradanex.boot.context;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.validation.constraints.NotNull;

import org.slf4j.MDC;
import org.springframework.util.Assert;

public class ExecutorContextHolder {
    private static final ThreadLocal<ExecutorContext> CURRENT_THREAD = new ThreadLocal<>();
    private static final String MDC_NAME = "cloudt_source";

    /**
     * If the thread has no context, this makes a root context under the given parent. If one
     * exists, it either pushes a child of it (createIfPresent) or returns it unchanged and leaves
     * the MDC as it is. The parent argument is not used once a context exists.
     */
    public static ExecutorContext create(@NotNull Source source, ExecutorContext parent, boolean createIfPresent) {
        Assert.notNull(source, "来源不能为空");

        ExecutorContext executorContext = get();
        if (executorContext == null) {
            executorContext = new ExecutorContext(source, parent);
            CURRENT_THREAD.set(executorContext);
            MDC.put(MDC_NAME, source.name());

            return executorContext;
        }

        if (createIfPresent) {
            // The child links to the current context, so the outer source can still be reached
            // through getParent; clear drops the whole chain at once, not just this child.
            ExecutorContext executorContextChild = new ExecutorContext(source, executorContext);
            CURRENT_THREAD.set(executorContextChild);
            MDC.put(MDC_NAME, source.name());
            return executorContextChild;
        }

        return executorContext;
    }


    public static ExecutorContext get() {
        return CURRENT_THREAD.get();
    }

    public static void clear() {
        CURRENT_THREAD.remove();
        MDC.remove(MDC_NAME);
    }


    public static class ExecutorContext implements Serializable {
        private static final long serialVersionUID = -3606708282531782524L;

        private final LocalDateTime createTime;

        private final Source source;

        private final ExecutorContext parent;

        public ExecutorContext(Source source, ExecutorContext parent) {
            this.source = source;
            this.createTime = LocalDateTime.now();
            this.parent = parent;
        }

        @Override
        public String toString() {
            return "ExecutorContext{" +
                    "createTime=" + this.createTime +
                    ", source=" + this.source +
                    ", parent=" + this.parent +
                    '}';
        }

        public LocalDateTime getCreateTime() {
            return this.createTime;
        }

        public Source getSource() {
            return this.source;
        }

        public ExecutorContext getParent() {
            return this.parent;
        }
    }


    public enum Source {
        WEB("Web"),
        WEB_RPC("RpcWeb"),
        WEB_SOCKET("WebSocket"),
        WEB_SERVICE("WebService"),
        XXL_JOB("XXL-JOB任务调度"),
        MQ("MQ消息队列"),
        REDIS_STREAM("RedisStream消息队列"),
        SYNC("异步线程");

        private final String desc;

        Source(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return this.desc;
        }
    }
}
