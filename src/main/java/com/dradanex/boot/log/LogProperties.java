/*
 * Holds the settings bound under elitesland.log: the master switch, the log thread pool, the
 * storage repository, access-log, login-log and operation-log behaviour, the trace code and a map
 * of extra rolling-file appenders. Each section is a nested object created with defaults, so a
 * section missing from the configuration still yields usable values. The string constants are also
 * used outside binding: the auto-configurations join CONFIG_PREFIX, OPERATION_LOG and
 * MQ_SERVICE_TYPE to build the keys checked by @ConditionalOnProperty and by Environment lookups.
 */
package com.dradanex.boot.log;

import com.dradanex.boot.log.config.LogRepositoryProperties;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = LogProperties.CONFIG_PREFIX)
public class LogProperties {

    public static final String CONFIG_PREFIX = "elitesland.log";

    /**
     * Begins with a dot, so CONFIG_PREFIX + OPERATION_LOG gives elitesland.log.operation-log, and
     * appending MQ_SERVICE_TYPE gives elitesland.log.operation-log.mq-service-type.
     */
    public static final String OPERATION_LOG = ".operation-log";

    public  static final String MQ_SERVICE_TYPE = ".mq-service-type";

    /**
     * Already a full dotted key, unlike the dot-prefixed fragments above, so it does not need
     * CONFIG_PREFIX in front of it.
     */
    public static final String BINDING_PREFIX = "elitesland.log.topic.prefix";


    /**
     * Mirrors the class-level conditions of both auto-configurations. Those read
     * elitesland.log.enabled straight from the Environment, and this default of true matches their
     * matchIfMissing.
     */
    private Boolean enabled = true;

    /**
     * 线程数
     */
    @NestedConfigurationProperty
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

    @NestedConfigurationProperty
    private Trace trace = new Trace();

    /**
     * Keys become the Log4j2 appender names. The default empty map makes Log4j2Config add nothing,
     * and a key equal to an appender already in the Log4j2 configuration is skipped.
     */
    private Map<String, LogAppender> cloudtAppenders = new HashMap<>();

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * threadPool is final and has no setter, so binding fills the existing instance through
     * ThreadPool's setters. The ring-buffer bean reads it once, when it builds the Disruptor.
     */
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

    public Trace getTrace() {
        return trace;
    }

    public void setTrace(Trace trace) {
        this.trace = trace;
    }

    /**
     * Defaults are the name prefix cloudt-log-, a core size of 8 and a max size of 8 * 8 = 64. The
     * ring-buffer bean copies all three into a ThreadPoolExecutorFactoryBean.
     */
    public static class ThreadPool {
        /**
         * 线程名称前缀
         */
        private String threadNamePrefix = "cloudt-log-";

        /**
         * 核心线程数
         */
        private Integer coreSize = 8;

        /**
         * 最大线程数
         */
        private Integer maxSize = 8 * 8;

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


    /**
     * The three Matcher lists have no default and stay null until they are configured. Duration
     * fields bind from text such as 20s, 5m or P30D, and timeToLive defaults to 30 days.
     */
    public static class AccessLog {
        /**
         * 默认关闭
         */
        private Boolean enabled = false;

        @Valid
        private List<Matcher> excludedRequest;

        @Valid
        private List<Matcher> recordResponseBody;

        @Valid
        private List<Matcher> recordRequestBody;

        /**
         * 记录日志的最大长度，默认512
         */
        private Integer max = 512;

        /**
         * 持久化频率，默认：20s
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

    /**
     * Enabled by default with userDetail off, and timeToLive defaults to 180 days, six times the
     * access-log default of 30.
     */
    public static class LoginLog {
        private Boolean enabled = true;

        /**
         * 是否记录详细用户信息，默认为false
         */
        private Boolean userDetail = false;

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

    /**
     * Both sets default to empty, mutable HashSets. The two body flags are primitive booleans, so
     * unlike the Boolean enabled they can never be null.
     */
    public static class OperationLog {
        private Boolean enabled = true;

        /**
         * 操作日志拦截器记录的控制器的包（类名前缀），为空时不记录
         */
        private Set<String> includePackages = new HashSet<>();

        /**
         * 操作日志拦截器不记录的接口（Ant路径）
         */
        private Set<String> excludeUris = new HashSet<>();

        /**
         * 是否记录请求体（接口的操作注解也须开启argsJsonEnabled）
         */
        private boolean logReqBody = true;

        /**
         * 是否记录响应体（接口的操作注解也须开启resultJsonEnabled）
         */
        private boolean logRespBody = true;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Set<String> getIncludePackages() {
            return includePackages;
        }

        public void setIncludePackages(Set<String> includePackages) {
            this.includePackages = includePackages;
        }

        public Set<String> getExcludeUris() {
            return excludeUris;
        }

        public void setExcludeUris(Set<String> excludeUris) {
            this.excludeUris = excludeUris;
        }

        public boolean isLogReqBody() {
            return logReqBody;
        }

        public void setLogReqBody(boolean logReqBody) {
            this.logReqBody = logReqBody;
        }

        public boolean isLogRespBody() {
            return logRespBody;
        }

        public void setLogRespBody(boolean logRespBody) {
            this.logRespBody = logRespBody;
        }
    }

    @Validated
    public static class Matcher {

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

    public static class Trace {
        private String traceCode = "skywalking";

        public String getTraceCode() {
            return traceCode;
        }

        public void setTraceCode(String traceCode) {
            this.traceCode = traceCode;
        }
    }

    /**
     * Defaults for one extra rolling-file appender. Log4j2Config reads every getter below when it
     * builds that appender.
     */
    public static class LogAppender {

        /**
         * ${basePath} is left for Log4j2 to resolve. %d{yyyy-MM} gives a monthly folder,
         * %d{yyyy-MM-dd} the day and %i the index within a period, and the .gz ending makes Log4j2
         * compress rolled files.
         */
        @NotBlank
        private String filePattern = "${basePath}/%d{yyyy-MM}/cloudt-%d{yyyy-MM-dd}-%i" + ".log.gz";

        private String fileName = "${basePath}/cloudt.log";

        /**
         * %X{...} fields read the thread context map and print empty when a key is unset. %l
         * prints the caller location, and ${APP_GROUP} and ${APP_NAME} are left to Log4j2 lookups.
         */
        private String layoutPattern = "[${APP_GROUP}][${APP_NAME}][%d{yyyy-MM-dd HH:mm:ss.SSS}][%-5level][source:%X{cloudt_source}][group:%logger][cloudt:%X{cloudt_traceId}][requestId:%X{requestId}] [threadId:%t] [traceId-%traceId] %l - %m%n";

        /**
         * Counted in the most specific date unit of filePattern. With modulate set to true,
         * rollover aligns to interval boundaries: for an hourly pattern, 12 would roll at 00:00
         * and 12:00 rather than 12 hours after startup.
         */
        private int timeBasedTriggerPolicyInterval = 12;

        private boolean timeBasedTriggerPolicyModulate = true;

        /**
         * Parsed by SizeBasedTriggeringPolicy, which accepts forms such as 500KB, 20MB or 1GB.
         */
        private String sizedBasedTriggerPolicySize = "20MB";

        /**
         * Kept as a string because the DefaultRolloverStrategy builder takes the max as text. The
         * default 500 caps %i at 500 within one period.
         */
        private String rolloverStrategyMax = "500";

        /**
         * Each entry becomes one ThresholdFilter, and the default ALL lets every level through.
         * List.of makes the default immutable, so change it by replacing the whole list through
         * the setter.
         */
        private List<String> filterLevels = List.of("ALL");

        /**
         * Set.of("*") is immutable. Its single entry is passed to LoggerNameFilter and is joined
         * with commas in the startup log line.
         */
        private Set<String> filterLogNames = Set.of("*");

        public String getFilePattern() {
            return filePattern;
        }

        public void setFilePattern(String filePattern) {
            this.filePattern = filePattern;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getLayoutPattern() {
            return layoutPattern;
        }

        public void setLayoutPattern(String layoutPattern) {
            this.layoutPattern = layoutPattern;
        }

        public int getTimeBasedTriggerPolicyInterval() {
            return timeBasedTriggerPolicyInterval;
        }

        public void setTimeBasedTriggerPolicyInterval(int timeBasedTriggerPolicyInterval) {
            this.timeBasedTriggerPolicyInterval = timeBasedTriggerPolicyInterval;
        }

        public boolean isTimeBasedTriggerPolicyModulate() {
            return timeBasedTriggerPolicyModulate;
        }

        public void setTimeBasedTriggerPolicyModulate(boolean timeBasedTriggerPolicyModulate) {
            this.timeBasedTriggerPolicyModulate = timeBasedTriggerPolicyModulate;
        }

        public String getSizedBasedTriggerPolicySize() {
            return sizedBasedTriggerPolicySize;
        }

        public void setSizedBasedTriggerPolicySize(String sizedBasedTriggerPolicySize) {
            this.sizedBasedTriggerPolicySize = sizedBasedTriggerPolicySize;
        }

        public String getRolloverStrategyMax() {
            return rolloverStrategyMax;
        }

        public void setRolloverStrategyMax(String rolloverStrategyMax) {
            this.rolloverStrategyMax = rolloverStrategyMax;
        }

        public List<String> getFilterLevels() {
            return filterLevels;
        }

        public void setFilterLevels(List<String> filterLevels) {
            this.filterLevels = filterLevels;
        }

        public Set<String> getFilterLogNames() {
            return filterLogNames;
        }

        public void setFilterLogNames(Set<String> filterLogNames) {
            this.filterLogNames = filterLogNames;
        }
    }

    /**
     * Returns the live map rather than a copy. Log4j2Config iterates it once, at startup.
     */
    public Map<String, LogAppender> getCloudtAppenders() {
        return cloudtAppenders;
    }

    public void setCloudtAppenders(Map<String, LogAppender> cloudtAppenders) {
        this.cloudtAppenders = cloudtAppenders;
    }
}
