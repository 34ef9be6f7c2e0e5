/*
 * Login logging is on by default (`matchIfMissing = true`), unlike access logging, and only an
 * explicit non-`true` value turns it off. When it is active, it schedules a two-hourly purge of
 * `LoginLogBO` entries older than the configured login-log time-to-live through the injected
 * `LogStorable`.
 */
package com.dradanex.boot.log.config;

import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.model.bo.LoginLogBO;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * <p>Title: LoginLogConfig </p>
 * <p>Description: 登录日志配置</p>
 *
 */
@ConditionalOnProperty(prefix = "elitesland.log.login-log", name = "enabled", havingValue = "true", matchIfMissing = true)
public class LoginLogConfig implements SchedulingConfigurer {

    private static final Logger log = LogManager.getLogger(LoginLogConfig.class);

    private final LogProperties logProperties;

    /**
     * Filled in by setter injection before the scheduled purge can run.
     */
    private LogStorable logStorable;

    public LoginLogConfig(LogProperties logProperties) {
        this.logProperties = logProperties;
        log.info("启用登录日志记录");
    }

    @Override
    public void configureTasks(@NonNull ScheduledTaskRegistrar taskRegistrar) {
        Duration timeToLive = logProperties.getLoginLog().getTimeToLive();
        // No task is registered for a null TTL or one under one whole second.
        if (timeToLive==null || timeToLive.toSeconds() < 1L) {
            return;
        }
        taskRegistrar.addFixedDelayTask(() -> clearExpiredLog(timeToLive), TimeUnit.HOURS.toMillis(2L));
    }

    @Autowired
    public void setLogStorable(LogStorable logStorable) {
        this.logStorable = logStorable;
    }

    private void clearExpiredLog(Duration timeToLive) {
        try {
            // Cutoff example: a TTL of 30 days (2592000 s) removes login logs whose time is before
            // now minus 30 days. Failures are logged and the next run still happens.
            logStorable.clearExpired(LoginLogBO.class, LocalDateTime.now().minusSeconds(timeToLive.toSeconds()));
        }catch (Exception e){
            log.error("清理过期登录日志异常：",e);
        }
    }
}
