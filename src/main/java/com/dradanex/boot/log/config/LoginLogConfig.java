/*
 * Schedules a recurring purge of login log records older than the configured time to live, through
 * the LogStorable injected by the setter. Because of matchIfMissing, it is active when
 * login-log.enabled is "true" or absent.
 */
package com.dradanex.boot.log.config;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.model.bo.LoginLogBO;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 登录日志配置
 */
@ConditionalOnProperty(prefix = "elitesland.log.login-log", name = "enabled", havingValue = "true", matchIfMissing = true)
public class LoginLogConfig implements SchedulingConfigurer {
    private static final Logger logger = CloudtBootLoggerFactory.LOG_ACCESS.getLogger(AccessLogConfig.class);
    private final LogProperties logProperties;
    private LogStorable logStorable;

    public LoginLogConfig(LogProperties logProperties) {
        this.logProperties = logProperties;
        logger.info("启用登录日志记录");
    }

    @Override
    public void configureTasks(@NonNull ScheduledTaskRegistrar taskRegistrar) {
        //配置过期日志清理定时任务
        Duration ttl = logProperties.getLoginLog().getTimeToLive();
        // A null TTL, or one under a second, leaves login records without scheduled cleanup.
        if (ttl == null || ttl.toSeconds() < 1) {
            return;
        }
        // Two-hour fixed delay between the end of one purge and the start of the next.
        taskRegistrar.addFixedDelayTask(() -> clearExpiredLog(ttl), TimeUnit.HOURS.toMillis(2));
    }

    @Autowired
    public void setLogStorable(LogStorable logStorable) {
        this.logStorable = logStorable;
    }

    private void clearExpiredLog(Duration ttl) {
        try {
            // The cutoff is now minus the TTL in whole seconds; a 30-day TTL gives now minus
            // 2592000 seconds.
            logStorable.clearExpired(LoginLogBO.class, LocalDateTime.now().minusSeconds(ttl.toSeconds()));
        } catch (Exception e) {
            logger.error("清理过期登录日志异常：", e);
        }
    }
}
