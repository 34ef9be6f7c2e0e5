/*
 * Sets up the logging component unless elitesland.log.enabled is set to something other than true;
 * a missing key counts as enabled. It binds LogProperties, imports the storage, login and
 * access-log configurations, and exposes a Disruptor ring buffer that is already running.
 * Producers publish LogEvent entries into that buffer, and a LogEventHandler built around the
 * LogStorable bean consumes them. Exceptions raised during handling, startup or shutdown are only
 * written to the error log.
 */
package com.dradanex.boot.log;

import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.config.AccessLogConfig;
import com.dradanex.boot.log.config.LogStorageConfig;
import com.dradanex.boot.log.config.LoginLogConfig;
import com.dradanex.boot.log.queue.LogEvent;
import com.dradanex.boot.log.queue.LogEventFactory;
import com.dradanex.boot.log.queue.LogEventHandler;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

/**
 * <p>Title: CloudtLogAutoConfiguration </p>
 * <p>Description: 日志组件自动装配 </p>
 *
 */
@ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(LogProperties.class)
@Import({LogStorageConfig.class, LoginLogConfig.class, AccessLogConfig.class})
class CloudtLogAutoConfiguration {
    private static final Logger log = LogManager.getLogger(CloudtLogAutoConfiguration.class);

    private final LogProperties logProperties;

    public CloudtLogAutoConfiguration(LogProperties logProperties) {
        this.logProperties = logProperties;
    }

    // The Disruptor is fully wired and started before its ring buffer is returned, so anything
    // injecting logEventRingBuffer can publish immediately. The Disruptor object itself is not
    // kept as a bean; only its buffer is exposed.
    @Bean(value = "logEventRingBuffer")
    public RingBuffer<LogEvent> logEventRingBuffer(LogStorable storable) {
        // 指定ringBuffer字节大小，必须为2的N次方（能将求模运算转为位运算提高效率），否则将影响效率
        int bufferSize = 256 * 1024;
        ThreadPoolExecutorFactoryBean executorFactoryBean = new ThreadPoolExecutorFactoryBean();
        LogProperties.ThreadPool threadPool = logProperties.getThreadPool();
        executorFactoryBean.setThreadNamePrefix(threadPool.getThreadNamePrefix());
        executorFactoryBean.setCorePoolSize(threadPool.getCoreSize());
        executorFactoryBean.setMaxPoolSize(threadPool.getMaxSize());

        // The buffer holds 256 * 1024 = 262144 = 2^18 slots, which meets the Disruptor's
        // power-of-two rule. The factory bean is passed as the ThreadFactory, so consumer threads
        // take the configured name prefix. ProducerType.SINGLE requires that only one thread
        // publishes at a time. BlockingWaitStrategy parks the consumer on a lock while no events
        // are pending.
        Disruptor<LogEvent> disruptor = new Disruptor<>(new LogEventFactory(),
                // 指定ringBuffer字节大小，必须为2的N次方（能将求模运算转为位运算提高效率，否则将影响效率)
                bufferSize,
                executorFactoryBean,
                ProducerType.SINGLE, // 单生产者模式，获取额外的性能
                new BlockingWaitStrategy()); // 等待策略

        // Handlers must be registered before start(), because the Disruptor refuses handler
        // changes once it is running.
        disruptor.handleEventsWith(new LogEventHandler(storable));
        // The handler logs the exception without rethrowing it, so a failed event is skipped and
        // the consumer continues with the next sequence instead of halting.
        disruptor.setDefaultExceptionHandler(new ExceptionHandler<>() {
            @Override
            public void handleEventException(Throwable ex, long sequence, LogEvent event) {
                log.error("日志处理异常：", ex);
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                log.error("日志启动处理异常：", ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                log.error("日志结束处理异常：", ex);
            }
        });
        // Starts the consumer thread. The returned RingBuffer is what publishers use to claim a
        // sequence, fill the LogEvent in that slot and publish it.
        disruptor.start();
        return disruptor.getRingBuffer();
    }

}
