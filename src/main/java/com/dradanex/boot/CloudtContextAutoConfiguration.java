/*
 * Sets up shared Spring context wiring at highest precedence: it imports the nested Jackson and
 * async configurations plus CloudtAppConfig, and binds two properties classes. Once its own
 * properties are injected, it makes the application event multicaster log and swallow listener
 * errors. The Jackson part registers a formatter provider and the mapper customizers that use it.
 * The async part sends @Async work to the context's TaskExecutor. The outer class also registers
 * an actuator info contributor and the executor context transfer.
 */
package com.dradanex.boot;

import cn.hutool.system.RuntimeInfo;

import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.context.properties.DataFormatterProperties;
import com.dradanex.boot.provider.DataFormatterProvider;
import com.dradanex.boot.provider.impl.DefaultDataFormatterProvider;
import com.dradanex.boot.support.app.CloudtAppConfig;
import com.dradanex.boot.support.serializer.BigDecimalSerializer;
import com.dradanex.boot.support.transfer.ExcutorContextTransfer;
import com.dradanex.boot.threadpool.common.ContextTransfer;
import com.dradanex.boot.util.CloudtBootUtil;
import com.dradanex.boot.util.DatetimeUtil;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.math.BigDecimal;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.support.TaskUtils;

/**
 * CloudtContext 配置
 */
@Import({
        CloudtContextAutoConfiguration.JacksonConfiguration.class,
        CloudtContextAutoConfiguration.AsyncConfiguration.class,
        CloudtAppConfig.class
})
@EnableConfigurationProperties({
        CloudtContextProperties.class,
        DataFormatterProperties.class
})
@Order(Ordered.HIGHEST_PRECEDENCE)
class CloudtContextAutoConfiguration implements InitializingBean {

    private static final Logger log = LogManager.getLogger(CloudtContextAutoConfiguration.class);

    // Field injection is required, so startup fails if the context has no
    // SimpleApplicationEventMulticaster bean to set the handler on.
    @Autowired
    private SimpleApplicationEventMulticaster applicationEventMulticaster;

    @Override
    public void afterPropertiesSet() throws Exception {
        // With this handler, an exception thrown by one listener is logged inside the multicaster
        // instead of being rethrown to the publisher, and the remaining listeners are still
        // invoked.
        applicationEventMulticaster.setErrorHandler(TaskUtils.LOG_AND_SUPPRESS_ERROR_HANDLER);
    }

    @Bean
    public CloudtActuatorInfo cloudtActuatorInfo() {
        return new CloudtActuatorInfo();
    }

    /**
     * 执行器上下文传递
     *
     * @return Transfer
     */
    @Bean
    public ContextTransfer<ExecutorContextHolder.ExecutorContext> excutorContextTransfer() {
        // This bean has no condition, so it is registered alongside any other ContextTransfer
        // beans the application defines.
        return new ExcutorContextTransfer();
    }

    static class JacksonConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public DataFormatterProvider dataFormatterProvider(DataFormatterProperties properties) {
            // Because of @ConditionalOnMissingBean, an application-defined provider replaces this
            // default, and the BigDecimal serializer below then receives that provider instead.
            return new DefaultDataFormatterProvider(properties);
        }

        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer() {
            // The method reference serves as the customizer, so Spring Boot passes its
            // auto-configured builder to ObjectMapperFactory.builderInstance.
            return ObjectMapperFactory::builderInstance;
        }

        //--------------------jackson配置-------------------------------

        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizerBigDecimal(
                DataFormatterProvider dataFormatterProvider) {
            // Every BigDecimal written by mappers from this builder goes through
            // BigDecimalSerializer, which reads its formatting from the injected provider.
            return builder -> builder.serializerByType(BigDecimal.class, new BigDecimalSerializer(dataFormatterProvider));
        }

        @Bean
        public LocalDateTimeSerializer localDateTimeSerializer() {
            // The serializer and the deserializer share one formatter, so a LocalDateTime written
            // by the mapper can be parsed back in the same pattern.
            return new LocalDateTimeSerializer(DatetimeUtil.FORMATTER_DATETIME);
        }

        @Bean
        public LocalDateTimeDeserializer localDateTimeDeserializer() {
            return new LocalDateTimeDeserializer(DatetimeUtil.FORMATTER_DATETIME);
        }
    }

    @EnableAsync
    static class AsyncConfiguration implements AsyncConfigurer {

        /**
         * This logger is separate from the outer one, so async failures are logged under this
         * class's name.
         */
        private static final Logger log = LogManager.getLogger(AsyncConfiguration.class);

        private final TaskExecutor taskExecutor;

        /**
         * Constructor injection needs exactly one resolvable TaskExecutor bean in the context.
         */
        public AsyncConfiguration(TaskExecutor taskExecutor) {
            this.taskExecutor = taskExecutor;
        }

        @Override
        public Executor getAsyncExecutor() {
            return taskExecutor;
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            // Spring calls this only for exceptions escaping void @Async methods; it logs the
            // declaring class and method name with the stack trace, and the arguments are not
            // logged.
            return (ex, method, params) -> log.error(
                    "异步线程【" + method.getDeclaringClass().getName() + "." + method.getName() + "】执行异常：", ex);
        }
    }

    /**
     * Cloudt 服务信息
     */
    static class CloudtActuatorInfo implements InfoContributor {
        @Override
        public void contribute(Info.Builder builder) {
            // These details appear under the actuator info endpoint and are computed again on
            // every request to it.
            builder.withDetail("Cloudt-Boot-Version", CloudtBootUtil.getVersion());
            builder.withDetail("Cpu-Processors", Runtime.getRuntime().availableProcessors());
            // Memory figures come from the text form of a new hutool RuntimeInfo, so they reflect
            // the moment of the call.
            builder.withDetail("Cpu-Memory", new RuntimeInfo().toString());
        }
    }

}
