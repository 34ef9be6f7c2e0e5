/*
 * Binds the elitesland.log.* settings into a tree of mutable holders. It covers the global switch,
 * the naming and sizing of the log thread pool, repository settings, and separate switches and
 * retention periods for access, login and operation logs. Defaults come from field initializers,
 * so any key left out of configuration keeps the value shown here. accessLog is the only nested
 * group marked @Valid, which cascades constraint checks into its URI matchers.
 */
package com.dradanex.boot.log;

import com.dradanex.boot.log.config.LogRepositoryProperties;

import java.time.Duration;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

/**
 * <p>Title: LogProperties </p>
 *
 */
@ConfigurationProperties(prefix = LogProperties.CONFIG_PREFIX)
public class LogProperties {
    public static final String CONFIG_PREFIX = "elitesland.log";

    /**
     * The auto-configuration condition reads the raw property rather than this field and also
     * matches when the key is missing; the default of true here mirrors that behaviour.
     */
    private Boolean enabled = true;

    /**
     * This field is final and has no setter, so binding fills the existing instance through its
     * own setters. CloudtLogAutoConfiguration reads it when creating the ring buffer.
     */
    private final ThreadPool threadPool = new ThreadPool();


    @NestedConfigurationProperty
    private LogRepositoryProperties repository = new LogRepositoryProperties();

    @Valid
    @NestedConfigurationProperty
    private AccessLog accessLog = new AccessLog();

    @NestedConfigurationProperty
    private LoginLog loginLog = new LoginLog();

    @NestedConfigurationProperty
    private OperationLog operationLog = new OperationLog();

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public void setRepository(LogRepositoryProperties repository) {
        this.repository = repository;
    }

    public LogRepositoryProperties getRepository() {
        return repository;
    }


    public AccessLog getAccessLog() {
        return accessLog;
    }

    public LoginLog getLoginLog() {
        return loginLog;
    }

    public void setAccessLog(AccessLog accessLog) {
        this.accessLog = accessLog;
    }

    public void setLoginLog(LoginLog loginLog) {
        this.loginLog = loginLog;
    }

    public OperationLog getOperationLog() {
        return operationLog;
    }

    public void setOperationLog(OperationLog operationLog) {
        this.operationLog = operationLog;
    }

    /**
     * Access logging is off by default, whereas login and operation logs start enabled.
     */
    public static class AccessLog {
        private Boolean enabled = false;

        /**
         * All three matcher lists stay null until configured, so code that reads them must treat
         * null the same as an empty list.
         */
        @Valid
        private List<Matcher> excludedRequest;

        @Valid
        private List<Matcher> recordResponseBody;

        @Valid
        private List<Matcher> recordRequestBody;

        private Integer max = 512;

        /**
         * Duration fields accept strings such as 20s or 30d; the defaults are 20 seconds here and
         * 30 days for timeToLive.
         */
        private Duration persistenceRate = Duration.ofSeconds(20);

        private Duration timeToLive = Duration.ofDays(30);

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public List<Matcher> getExcludedRequest() {
            return excludedRequest;
        }

        public void setExcludedRequest(List<Matcher> excludedRequest) {
            this.excludedRequest = excludedRequest;
        }

        public List<Matcher> getRecordResponseBody() {
            return recordResponseBody;
        }

        public void setRecordResponseBody(List<Matcher> recordResponseBody) {
            this.recordResponseBody = recordResponseBody;
        }

        public List<Matcher> getRecordRequestBody() {
            return recordRequestBody;
        }

        public void setRecordRequestBody(List<Matcher> recordRequestBody) {
            this.recordRequestBody = recordRequestBody;
        }

        public Integer getMax() {
            return max;
        }

        public void setMax(Integer max) {
            this.max = max;
        }

        public Duration getPersistenceRate() {
            return persistenceRate;
        }

        public void setPersistenceRate(Duration persistenceRate) {
            this.persistenceRate = persistenceRate;
        }

        public Duration getTimeToLive() {
            return timeToLive;
        }

        public void setTimeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
        }
    }

    public static class LoginLog {
        private Boolean enabled = true;

        private Boolean userDetail = false;

        /**
         * Login records are kept for 180 days by default, six times the 30-day default for access
         * records.
         */
        private Duration timeToLive = Duration.ofDays(180);

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Boolean getUserDetail() {
            return userDetail;
        }

        public void setUserDetail(Boolean userDetail) {
            this.userDetail = userDetail;
        }

        public Duration getTimeToLive() {
            return timeToLive;
        }

        public void setTimeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
        }
    }

    public static class OperationLog {
        private Boolean enabled = true;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Validated
    public static class Matcher {
        /**
         * The whole uri must match /[^?#]*, which means it starts with a slash and contains no
         * query or fragment. For example, /api/users passes, while api/users and /api?x=1 fail; a
         * blank value is rejected with its own message.
         */
        @NotBlank(message = "uri不能为空")
        @Pattern(regexp = "/[^?#]*", message = "uri必须以/开始")
        private String uri;

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * These values feed the ThreadPoolExecutorFactoryBean in CloudtLogAutoConfiguration. With the
     * default prefix, threads are named cloudt-log-1, cloudt-log-2 and so on.
     */
    public static class ThreadPool {

        private String threadNamePrefix = "cloudt-log-";

        /**
         * 线程池默认的核心线程数
         */
        private Integer coreSize = 8;

        /**
         * 线程池默认的最大线程数（不建议设置太大 可通过核心线程数 和 阻塞队列长度处理）
         */
        private Integer maxSize = 64;

        public String getThreadNamePrefix() {
            return threadNamePrefix;
        }

        public void setThreadNamePrefix(String threadNamePrefix) {
            this.threadNamePrefix = threadNamePrefix;
        }

        public Integer getCoreSize() {
            return coreSize;
        }

        public void setCoreSize(Integer coreSize) {
            this.coreSize = coreSize;
        }

        public Integer getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(Integer maxSize) {
            this.maxSize = maxSize;
        }
    }
}
