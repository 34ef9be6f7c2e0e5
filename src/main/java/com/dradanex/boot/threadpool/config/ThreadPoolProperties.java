package com.dradanex.boot.threadpool.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 线程池配置
 */
@ConfigurationProperties(prefix = ThreadPoolProperties.CONFIG_PREFIX)
public class ThreadPoolProperties {

    public static final String CONFIG_PREFIX = "elitesland.threadpool";

    /**
     * 是否记录提交任务时的调用堆栈，用于查看运行中的任务
     */
    private Boolean enableStackTrace = false;

    public Boolean getEnableStackTrace() {
        return enableStackTrace;
    }

    public void setEnableStackTrace(Boolean enableStackTrace) {
        this.enableStackTrace = enableStackTrace;
    }
}
