/*
 * Keeps the current job's parameter in an inheritable thread-local: it is set when a run starts,
 * read by code on that thread, and cleared when the run ends.
 */
package com.dradanex.boot.xxljob.common;

/**
 * 获取当前 xxl-job 线程上下文
 *
 */
public class XxlJobContext {

    /**
     * 前端页面执行任务时，输入的参数
     */
    private final String jobParam;

    public XxlJobContext(String jobParam) {
        this.jobParam = jobParam;
    }

    public String getJobParam() {
        return jobParam;
    }

    /**
     * InheritableThreadLocal gives child threads the parent's context object when they are
     * created, so threads started during a run can read the same job parameter.
     */
    private static final InheritableThreadLocal<XxlJobContext> contextHolder = new InheritableThreadLocal<>();

    public static void setXxlJobContext(XxlJobContext context) {
        contextHolder.set(context);
    }

    public static XxlJobContext getXxlJobContext() {
        return contextHolder.get();
    }

    public static void clearContext() {
        contextHolder.remove();
    }
}
