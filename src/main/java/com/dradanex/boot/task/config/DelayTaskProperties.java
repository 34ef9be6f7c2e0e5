package com.dradanex.boot.task.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 延时任务配置
 */
@ConfigurationProperties(prefix = DelayTaskProperties.CONFIG_PREFIX)
public class DelayTaskProperties {

    public static final String CONFIG_PREFIX = "elitesland.task.delay";

    /**
     * 任务组，即存放任务的Redis key
     */
    private String taskGroup = "cloudt_delay_task";

    /**
     * 拉取到期任务的间隔
     */
    private Duration interval = Duration.ofSeconds(5);

    public String getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public Duration getInterval() {
        return interval;
    }

    public void setInterval(Duration interval) {
        this.interval = interval;
    }
}
