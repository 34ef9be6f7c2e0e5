/*
 * Wires the message-queue module. It binds the CloudtMessageChannel channels, loads
 * CloudtMqProperties, and builds the shared support object, a storage backend, the sending
 * template, the consumer delegate and an optional retry service. The elitesland.mq.storage-type
 * property decides which storage bean exists: empty, log and mq each enable exactly one of the
 * three storage methods, and any other value enables none of them. The template and the consumer
 * delegate both receive every MessageQueueStorage bean in the context as a list. Consumption is on
 * unless allow-consume says otherwise, and retry needs both support-retry=true and a
 * MessageRetryProvider bean.
 */
package com.dradanex.boot.mq.config;

import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.boot.mq.common.MessageDuplicateStrategy;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.MessageRetryProvider;
import com.dradanex.boot.mq.common.MessageRetryService;
import com.dradanex.boot.mq.config.support.CloudtMessageChannel;
import com.dradanex.boot.mq.config.support.DefaultMessageQueueTemplate;
import com.dradanex.boot.mq.config.support.MessageCommonSupport;
import com.dradanex.boot.mq.config.support.MessageQueueConsumerDelegate;
import com.dradanex.boot.mq.config.support.MessageRetryServiceImpl;
import com.dradanex.boot.mq.config.support.storage.EmptyMessageQueueStorage;
import com.dradanex.boot.mq.config.support.storage.LogMessageQueueStorage;
import com.dradanex.boot.mq.config.support.storage.MqMessageQueueStorage;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.redis.util.RedisUtils;

import java.util.List;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskExecutor;

/**
 * 消息队列Spring 自动配置
 *
 */
@EnableBinding({CloudtMessageChannel.class})
@EnableConfigurationProperties(CloudtMqProperties.class)
public class CloudtMqAutoConfiguration {

    private final static Logger logger = LoggerFactory.getLogger(CloudtMqAutoConfiguration.class);

    private final CloudtMqProperties mqProperties;

    public CloudtMqAutoConfiguration(CloudtMqProperties mqProperties) {
        // Logs the configured storage type at start-up, making it visible which of the conditional
        // storage beans below will be created.
        logger.info("MQ storageType：{}", mqProperties.getStorageType());
        this.mqProperties = mqProperties;
    }

    @Bean
    public MessageCommonSupport messageCommonSupport() {
        // This single MessageCommonSupport instance is shared by the mq storage, the template, the
        // consumer delegate and the retry service.
        return new MessageCommonSupport(mqProperties);
    }

    // Created only when storage-type is exactly empty; the three storage methods exclude each
    // other because each requires a different value of the same property.
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "storage-type", havingValue = "empty")
    public EmptyMessageQueueStorage emptyMessageQueueStorage() {
        return new EmptyMessageQueueStorage();
    }

    @Bean
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "storage-type", havingValue = "log")
    public LogMessageQueueStorage logMessageQueueStorage() {
        return new LogMessageQueueStorage();
    }

    // The mq-backed storage is the only storage bean here that needs the shared common support.
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "storage-type", havingValue = "mq")
    public MqMessageQueueStorage mqMessageQueueStorage(MessageCommonSupport messageCommonSupport) {
        return new MqMessageQueueStorage(messageCommonSupport);
    }

    /**
     * 消息队列模板
     *
     * @param taskExecutor           任务执行器
     * @param messageCommonSupport   消息公共支持
     * @param redisUtils             redis工具
     * @param queueStorageList       队列存储列表
     * @param duplicateStrategyList  重复验证策略列表
     * @return 消息队列模板对象
     */
    @Bean
    public MessageQueueTemplate messageQueueTemplateDefault(TaskExecutor taskExecutor,
                                                            MessageCommonSupport messageCommonSupport,
                                                            RedisUtils redisUtils,
                                                            List<MessageQueueStorage> queueStorageList,
                                                            List<MessageDuplicateStrategy> duplicateStrategyList) {
        // The storage and duplicate-check lists are set right after construction, before the bean
        // is returned, so the template holds them from the moment it is published.
        DefaultMessageQueueTemplate queueTemplate = new DefaultMessageQueueTemplate(taskExecutor, messageCommonSupport, mqProperties, redisUtils);
        queueTemplate.setQueueStorageList(queueStorageList);
        queueTemplate.setDuplicateStrategyList(duplicateStrategyList);
        return queueTemplate;
    }

    // Because of matchIfMissing, a service with no allow-consume setting still consumes; any value
    // other than true leaves out the consumer delegate bean.
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "allow-consume", havingValue = "true", matchIfMissing = true)
    public MessageQueueConsumerDelegate messageQueueConsumerDelegate(MessageCommonSupport messageCommonSupport,
                                                                     List<MessageQueueStorage> queueStorageList) {
        MessageQueueConsumerDelegate consumerDelegate = new MessageQueueConsumerDelegate(messageCommonSupport, mqProperties);
        consumerDelegate.setQueueStorageList(queueStorageList);
        return consumerDelegate;
    }

    /**
     * 提供消息重试服务
     *
     * @param messageCommonSupport      消息公共支持
     * @param redissonClient            redisson客户端
     * @param messageRetryProvider      消息重试提供者
     * @param tenantDataIsolateProvider 租户数据隔离提供者
     * @return 消息重试服务对象
     */
    @Bean
    @ConditionalOnBean(MessageRetryProvider.class)    // 必须要有消息重试提供者
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "support-retry", havingValue = "true") // 必须要允许支持重试才可
    public MessageRetryService messageRetryService(MessageCommonSupport messageCommonSupport,
                                                   RedissonClient redissonClient,
                                                   MessageRetryProvider messageRetryProvider,
                                                   TenantDataIsolateProvider tenantDataIsolateProvider) {
        // Also requires RedissonClient and TenantDataIsolateProvider beans; these are passed
        // straight to the implementation along with the shared properties.
        return new MessageRetryServiceImpl(messageCommonSupport, redissonClient, messageRetryProvider, mqProperties, tenantDataIsolateProvider);
    }
}
