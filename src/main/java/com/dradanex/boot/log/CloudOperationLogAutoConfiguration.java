/*
 * Registers the beans that deliver operation-log records. These are a DynamicMessageService around
 * the StreamBridge, one OperationLogMqMessageService chosen from properties, and optionally a
 * BusinessOperationLogAspect that passes records to that service. The class applies only while
 * elitesland.log.enabled is true or absent and both StreamBridge and RedisTemplate are on the
 * classpath, and it imports OperationLogInterceptor. The service is picked in two steps:
 * elitesland.log.operation-log.enabled selects plain log output (false or absent) or a middleware
 * path (true), and for true the mq-service-type property then picks stream, Redis or log output.
 */
package com.dradanex.boot.log;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.interceptor.BusinessOperationLogAspect;
import com.dradanex.boot.log.interceptor.OperationLogInterceptor;
import com.dradanex.boot.log.service.DynamicMessageService;
import com.dradanex.boot.log.service.OperationLogMqMessageDefaultServiceImpl;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.log.service.OperationLogMqMessageServiceImpl;
import com.dradanex.boot.log.service.OperationLogRedisMqMessageServiceImpl;
import com.dradanex.boot.wrapper.RedisWrapper;

import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.redis.core.RedisTemplate;

@ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX, name = "enabled",
        havingValue = "true", matchIfMissing = true)
@ConditionalOnClass({StreamBridge.class, RedisTemplate.class})
@Import(OperationLogInterceptor.class)
public class CloudOperationLogAutoConfiguration {

    private static final Logger logger = CloudtBootLoggerFactory.LOG_OPERATION.getLogger(CloudOperationLogAutoConfiguration.class);

    public CloudOperationLogAutoConfiguration() {
        logger.info("启用操作日志");
    }

    //--------------------------消息方式发送操作日志----------------------------------------
    @Bean
    public DynamicMessageService dynamicMessageService(StreamBridge streamBridge) {
        return new DynamicMessageService(streamBridge);
    }



    /**
     * 默认的操作日志处理，输出到打印到控制台
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX + LogProperties.OPERATION_LOG, name = "enabled", havingValue = "false", matchIfMissing = true)
    public OperationLogMqMessageService operationLogMqMessageDefaultService(Environment environment) {
        // Skipped when another OperationLogMqMessageService bean already exists. The bean below
        // requires exactly true, so an enabled value that is neither true nor false defines
        // neither of the two services.
        logger.info("没有配置或开启操作日志消息队列配置，默认采用系统log日志输出");
        return new OperationLogMqMessageDefaultServiceImpl(environment);
    }

    /**
     * 采用MQ的方式处理操作日志
     */
    @Bean
    @ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX + LogProperties.OPERATION_LOG, name = "enabled", havingValue = "true")
    public OperationLogMqMessageService operationLogMqMessageService(Environment environment,
                                                                     DynamicMessageService dynamicMessageService, TaskExecutor taskExecutor,
                                                                     RedisTemplate<String, String> redisTemplate, RedisWrapper redisWrappe) {
        // All five parameters are injected before the type is read, so RedisTemplate and
        // RedisWrapper beans must exist even when the stream branch is taken. The equals checks
        // are case-sensitive, so MQ or Redis fall through to the last branch.
        String mqServiceType = environment.getProperty(LogProperties.CONFIG_PREFIX
                + LogProperties.OPERATION_LOG + LogProperties.MQ_SERVICE_TYPE);
        // 配置为空、mq，则采用Stream MQ
        if (mqServiceType == null || "".equals(mqServiceType) || "mq".equals(mqServiceType)) {
            logger.info("采用MQ中间件发送操作日志：" + mqServiceType);
            return new OperationLogMqMessageServiceImpl(dynamicMessageService, environment, taskExecutor);
        } else if ("redis".equals(mqServiceType)) {
            logger.info("采用Redis中间件发送操作日志：" + mqServiceType);
            return new OperationLogRedisMqMessageServiceImpl(environment, taskExecutor, redisTemplate, redisWrappe);
        } else {
            // An unrecognised value such as file does not stop startup. It logs an error and uses
            // the same log-output implementation as the disabled case.
            logger.error("没有正确的操作日志消息队列实现配置，默认采用log日志输出");
            return new OperationLogMqMessageDefaultServiceImpl(environment);
        }
    }

    // Requires elitesland.log.operation-log-aspect.enabled to be set to true; when the key is
    // absent, no aspect is created.
    @ConditionalOnProperty(prefix = LogProperties.CONFIG_PREFIX + ".operation-log-aspect", name = "enabled",
            havingValue = "true")
    @Bean
    BusinessOperationLogAspect businessOperationLogAspect(OperationLogMqMessageService operationLogService) {
        return new BusinessOperationLogAspect(operationLogService);
    }
}
