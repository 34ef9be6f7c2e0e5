/*
 * Starts the asynchronous pipeline that carries LogEvent objects from publishers to a LogStorable,
 * and at startup adds the rolling-file Log4j2 appenders described in the cloudtAppenders map. The
 * ring-buffer bean builds and starts a Disruptor with one LogEventHandler, so publishers only need
 * the returned RingBuffer. Log4j2Config does its work once, in afterPropertiesSet. Both are gated
 * by elitesland.log.enabled, and the same import also brings in the storage, login-log and
 * access-log configurations.
 */
package com.dradanex.boot.log;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.common.filter.LoggerNameFilter;
import com.dradanex.boot.log.config.AccessLogConfig;
import com.dradanex.boot.log.config.LogStorageConfig;
import com.dradanex.boot.log.config.LoginLogConfig;
import com.dradanex.boot.log.queue.LogEvent;
import com.dradanex.boot.log.queue.LogEventFactory;
import com.dradanex.boot.log.queue.LogEventHandler;
import com.dradanex.boot.util.ClassUtil;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.LoggerContext;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

/**
 * enabled:  必需为true，默认为true启动
 */
@ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX, name = "enabled",
        havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(LogProperties.class)
@Import({
        CloudtLogAutoConfiguration.Log4j2Config.class,
        LogStorageConfig.class,
        LoginLogConfig.class,
        AccessLogConfig.class
})
class CloudtLogAutoConfiguration {

    private static final Logger logger = CloudtBootLoggerFactory.LOG.getLogger(CloudtLogAutoConfiguration.class);

    private final LogProperties logProperties;

    public CloudtLogAutoConfiguration(LogProperties logProperties) {
        this.logProperties = logProperties;
    }

    // 1024 * 256 = 262144 = 2^18, which satisfies the Disruptor's power-of-two check. 1024 * 512
    // would also be accepted, while 1024 * 250 would be rejected when the Disruptor is
    // constructed.
    @Bean("logEventRingBuffer")
    public RingBuffer<LogEvent> logEventRingBuffer(LogStorable storable) {
        // 必需为2的N次方， 架构设计性能调整点
        int bufferSize = 1024 * 256;

        // 自定义线程池
        ThreadPoolExecutorFactoryBean f = new ThreadPoolExecutorFactoryBean();
        // The factory bean is handed to the Disruptor as its ThreadFactory, so the consumer thread
        // is named from threadNamePrefix, which defaults to cloudt-log-.
        final LogProperties.ThreadPool threadPool = logProperties.getThreadPool();
        f.setThreadNamePrefix(threadPool.getThreadNamePrefix());
        f.setCorePoolSize(threadPool.getCoreSize());
        f.setMaxPoolSize(threadPool.getMaxSize());

        // MULTI lets any number of threads publish at the same time. BlockingWaitStrategy parks
        // the consumer on a lock while the buffer is empty instead of spinning.
        Disruptor<LogEvent> disruptor = new Disruptor<>(new LogEventFactory(), bufferSize, f,
                ProducerType.MULTI, new BlockingWaitStrategy());
        disruptor.handleEventsWith(new LogEventHandler(storable));

        // Each callback only logs. Because handleEventException does not rethrow, a failing event
        // is skipped and the single handler goes on with the next sequence.
        disruptor.setDefaultExceptionHandler(new ExceptionHandler<>() {
            @Override
            public void handleEventException(Throwable ex, long sequence, LogEvent event) {
                logger.error("日志处理异常：", ex);
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                logger.error("日志启动处理异常：", ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                logger.error("日志结束处理异常：", ex);
            }
        });
        // Must run before the ring buffer is handed out. Without a running consumer, claimed slots
        // are never released, and publishers stall once all 262144 slots are taken.
        disruptor.start();
        return disruptor.getRingBuffer();
    }


    static class Log4j2Config implements InitializingBean {

        private final LogProperties logProperties;

        public Log4j2Config(LogProperties logProperties) {
            this.logProperties = logProperties;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            addCloudtLogAppender();
        }

        private void addCloudtLogAppender() {
            if (CollUtil.isEmpty(logProperties.getCloudtAppenders())) {
                return;
            }

            // Only the Log4j2 core context exposes a Configuration that can be changed at runtime.
            // With any other binding, the method logs an error and leaves logging as it was
            // configured.
            LoggerContext ctx = LogManager.getContext(false);
            if (!(ctx instanceof org.apache.logging.log4j.core.LoggerContext context)) {
                logger.error("暂不支持的日志类型：{}，无法创建CloudtLogAppender", ClassUtil.getTargetClass(ctx).getName());
                return;
            }

            boolean updated = false;
            Configuration config = context.getConfiguration();
            for (Map.Entry<String, LogProperties.LogAppender> entry : logProperties.getCloudtAppenders().entrySet()) {
                // A name already present, whether it comes from the Log4j2 configuration file or
                // from an earlier call, is skipped rather than replaced.
                if (config.getAppenders().containsKey(entry.getKey())) {
                    logger.info("{} has exists", entry.getKey());
                    continue;
                }
                logger.info("add LogAppender：{} - {}", entry.getKey(), String.join(",", entry.getValue().getFilterLogNames()));

                final var layout = PatternLayout.newBuilder()
                        .withPattern(entry.getValue().getLayoutPattern())
                        .build();

                // Starts from an empty composite filter. addFilter returns a new CompositeFilter,
                // which is why the variable is reassigned at every step.
                CompositeFilter filters = CompositeFilter.createFilters(null);
                // Each level becomes a ThresholdFilter that stays neutral at or above that level
                // and denies anything below it. Every threshold must pass, so the strictest one
                // wins: with WARN and INFO configured, only WARN and more severe events get
                // through. Level.toLevel turns an unknown level name into DEBUG.
                for (String filterLevel : entry.getValue().getFilterLevels()) {
                    filters = filters.addFilter(
                            ThresholdFilter.createFilter(Level.toLevel(filterLevel), Filter.Result.NEUTRAL, Filter.Result.DENY)
                    );
                }

                if (CollUtil.isNotEmpty(entry.getValue().getFilterLogNames())) {
                    filters = filters.addFilter(
                            new LoggerNameFilter(Filter.Result.ACCEPT, Filter.Result.DENY, entry.getValue().getFilterLogNames(), true)
                    );
                }

                // The composite policy rolls over when either trigger fires. The time policy
                // counts its interval in the most specific date unit of the file pattern. The size
                // policy rolls once the active file reaches the configured size, incrementing %i
                // within the same period up to the strategy's max.
                final var appender = RollingFileAppender.newBuilder()
                        .setConfiguration(config)
                        .setName(entry.getKey())
                        .setLayout(layout)
                        .withFilePattern(entry.getValue().getFilePattern())
                        .withFileName(entry.getValue().getFileName())
                        .withPolicy(CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder()
                                .withInterval(entry.getValue().getTimeBasedTriggerPolicyInterval())
                                .withModulate(entry.getValue().isTimeBasedTriggerPolicyModulate())
                                .build(),
                                SizeBasedTriggeringPolicy.createPolicy(entry.getValue().getSizedBasedTriggerPolicySize())))
                        .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(entry.getValue().getRolloverStrategyMax()).build())
                        .setFilter(filters)
                        .build();
                appender.start();

                // Attached only to the root logger, at INFO, so events below INFO never reach this
                // appender whatever filterLevels says. Loggers whose additivity is turned off
                // bypass it as well.
                config.getRootLogger().addAppender(appender, Level.INFO, null);

                // Registering the appender in the configuration is what makes its name visible to
                // the containsKey check on later entries and later calls.
                config.addAppender(appender);
                updated = true;
            }

            // updateLoggers pushes the changed configuration to the live loggers. It is skipped
            // when every entry already existed.
            if (updated) {
                context.updateLoggers();
            }
        }
    }
}
