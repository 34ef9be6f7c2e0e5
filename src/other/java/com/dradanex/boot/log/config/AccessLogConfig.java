/*
 * Active only when `elitesland.log.access-log.enabled` is `true`. It imports the access-log
 * interceptor and schedules a recurring purge of expired access logs in the injected
 * `LogStorable`. Purging is skipped entirely unless a time-to-live of at least one second is
 * configured.
 */
package com.dradanex.boot.log.config;

import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.interceptor.AccessLogInterceptor;
import com.dradanex.boot.log.model.bo.AccessLogBO;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * <p>Title: AccessLogConfig </p>
 * <p>Description: 接口访问日志配置</p>
 *
 */
@ConditionalOnProperty(prefix = "elitesland.log.access-log", name = "enabled", havingValue = "true")
@Import(AccessLogInterceptor.class)
public class AccessLogConfig implements SchedulingConfigurer {

    private static final Logger log = LogManager.getLogger(AccessLogConfig.class);

    private final LogProperties logProperties;

    private LogStorable logStorable;

    public AccessLogConfig(LogProperties logProperties) {
        this.logProperties = logProperties;
        log.info("启用接口访问日志记录");
    }

    @Override
    public void configureTasks(@NonNull ScheduledTaskRegistrar taskRegistrar) {
        // `toSeconds` truncates, so a TTL of 500 ms counts as 0 and disables the purge, the same
        // as a missing TTL.
        Duration timeToLive = logProperties.getAccessLog().getTimeToLive();
        if (timeToLive==null || timeToLive.toSeconds() < 1L) {
            return;
        }
        // The purge reruns 7,200,000 ms (two hours) after each run finishes. The TTL is read once
        // here, so later property changes are not seen.
        taskRegistrar.addFixedDelayTask(() -> clearExpiredLog(timeToLive), TimeUnit.HOURS.toMillis(2L));
    }

    @Autowired
    public void setLogStorable(LogStorable logStorable) {
        this.logStorable = logStorable;
    }

    private void clearExpiredLog(Duration timeToLive) {
        try {
            // The cutoff is now minus the TTL. For example, a TTL of 7 days (604800 s) sends a
            // cutoff exactly one week back, with `AccessLogBO.class` telling the storage which log
            // kind to clear.
            logStorable.clearExpired(AccessLogBO.class, LocalDateTime.now().minusSeconds(timeToLive.toSeconds()));
        }catch (Exception e){
            log.error("清理过期接口访问日志异常：",e);
        }
    }

}
