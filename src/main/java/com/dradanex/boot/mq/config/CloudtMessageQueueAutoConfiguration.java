package com.dradanex.boot.mq.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.boot.mq.common.MessageDuplicateStrategy;
import com.dradanex.boot.mq.common.MessageQueueConstant;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.config.support.CloudtMqEndpoint;
import com.dradanex.boot.mq.config.support.DefaultMessageQueueTemplate;
import com.dradanex.boot.mq.config.support.queue.MqProvider;
import com.dradanex.boot.mq.config.support.queue.messagechannel.CloudtBindableProxyFactory;
import com.dradanex.boot.mq.config.support.queue.messagechannel.CloudtMessageChannel;
import com.dradanex.boot.mq.config.support.queue.messagechannel.CloudtMessagingInputInterceptor;
import com.dradanex.boot.mq.config.support.queue.messagechannel.CloudtMessagingOutputInterceptor;
import com.dradanex.boot.mq.config.support.queue.messagechannel.CustomPublishSubscribeErrorChannel;
import com.dradanex.boot.mq.config.support.queue.messagechannel.MessageChannelMqProvider;
import com.dradanex.boot.mq.config.support.queue.redisstream.RedisStreamMqProvider;
import com.dradanex.boot.mq.config.support.storage.EmptyMessageQueueStorage;
import com.dradanex.boot.mq.config.support.storage.LogMessageQueueStorage;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.wrapper.RedisWrapper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.interceptor.GlobalChannelInterceptorWrapper;

/**
 * 消息队列自动配置
 * <p>
 * 按 elitesland.mq.queue-type 创建消息队列的实现（消息通道MESSAGE_CHANNEL：Spring Cloud Stream；Redis Stream：REDIS_STREAM；
 * CUSTOM：由应用提供MqProvider），以及消息模板、消息存储、消息通道的拦截器与actuator端点。
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(CloudtMqProperties.class)
@ConditionalOnProperty(prefix = "elitesland.mq", name = "enabled", havingValue = "true", matchIfMissing = true)
public class CloudtMessageQueueAutoConfiguration {
    private static final Logger logger = CloudtBootLoggerFactory.MQ.getLogger(CloudtMessageQueueAutoConfiguration.class);

    public CloudtMessageQueueAutoConfiguration(CloudtMqProperties mqProperties) {
        logger.info("MQ queueType：{}, storageType：{}", mqProperties.getQueueType(), mqProperties.getStorageType());
    }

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

    /**
     * 消息队列模板
     *
     * @param mqProvider            消息队列实现
     * @param mqProperties          配置
     * @param redisUtils            redis工具（默认的消息判重）
     * @param queueStorageList      消息存储
     * @param duplicateStrategyList 自定义的消息判重策略
     * @return 消息队列模板
     */
    @Bean
    @ConditionalOnMissingBean(MessageQueueTemplate.class)
    public MessageQueueTemplate messageQueueTemplateDefault(MqProvider mqProvider,
                                                            CloudtMqProperties mqProperties,
                                                            RedisUtils redisUtils,
                                                            ObjectProvider<MessageQueueStorage> queueStorageList,
                                                            ObjectProvider<MessageDuplicateStrategy> duplicateStrategyList) {
        DefaultMessageQueueTemplate queueTemplate = new DefaultMessageQueueTemplate(mqProvider, mqProperties, redisUtils);
        queueTemplate.setQueueStorageList(queueStorageList.orderedStream().collect(Collectors.toList()));
        queueTemplate.setDuplicateStrategyList(duplicateStrategyList.orderedStream().collect(Collectors.toList()));
        return queueTemplate;
    }

    @Bean
    @ConditionalOnAvailableEndpoint
    public CloudtMqEndpoint cloudtMqEndpoint() {
        return new CloudtMqEndpoint();
    }

    /**
     * 基于Spring Cloud Stream消息通道的实现（默认）
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(StreamBridge.class)
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "queue-type", havingValue = "MESSAGE_CHANNEL", matchIfMissing = true)
    static class MessageChannelConfiguration {

        @Bean
        public MessageChannelMqProvider messageChannelMqProvider(CloudtMqProperties mqProperties,
                                                                 ObjectProvider<MessageQueueStorage> queueStorageList,
                                                                 TenantClientProvider tenantClientProvider,
                                                                 StreamBridge streamBridge,
                                                                 @Value("${spring.application.name:unknown}") String applicationName) {
            return new MessageChannelMqProvider(mqProperties, queueStorageList.orderedStream().collect(Collectors.toList()),
                    tenantClientProvider, streamBridge, applicationName);
        }

        /**
         * 订阅各topic的输入通道（绑定由CloudtMqEnvironmentListener配置）
         */
        @Bean
        @ConditionalOnProperty(prefix = "elitesland.mq", name = "allow-consume", havingValue = "true", matchIfMissing = true)
        public CloudtBindableProxyFactory cloudtBindableProxyFactory(CloudtMqProperties mqProperties) {
            String[] inputNames = topics(mqProperties).stream()
                    .map(t -> t + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT)
                    .toArray(String[]::new);
            return new CloudtBindableProxyFactory(CloudtMessageChannel.class, inputNames);
        }

        /**
         * 接收消息的拦截器：设置租户、执行上下文与日志跟踪号
         */
        @Bean
        public GlobalChannelInterceptorWrapper cloudtMessagingInputInterceptor(CloudtMqProperties mqProperties,
                                                                               TenantClientProvider tenantClientProvider,
                                                                               @Value("${spring.application.name:unknown}") String applicationName) {
            GlobalChannelInterceptorWrapper wrapper = new GlobalChannelInterceptorWrapper(
                    new CloudtMessagingInputInterceptor(applicationName, tenantClientProvider));
            wrapper.setPatterns(topics(mqProperties).stream()
                    .map(t -> t + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT)
                    .toArray(String[]::new));
            return wrapper;
        }

        /**
         * 发送消息的拦截器：消息头加上租户ID（StreamBridge按目的地名称创建的输出通道）
         */
        @Bean
        public GlobalChannelInterceptorWrapper cloudtMessagingOutputInterceptor(CloudtMqProperties mqProperties,
                                                                                TenantClientProvider tenantClientProvider) {
            GlobalChannelInterceptorWrapper wrapper = new GlobalChannelInterceptorWrapper(
                    new CloudtMessagingOutputInterceptor(tenantClientProvider));
            String topicPrefix = CharSequenceUtil.nullToEmpty(mqProperties.getTopicPrefix());
            wrapper.setPatterns(topics(mqProperties).stream().map(t -> topicPrefix + t).toArray(String[]::new));
            return wrapper;
        }

        /**
         * 将异常处理通道的类型设置为PublishSubscribe，允许多个异常消费者
         */
        @Bean("errorChannel")
        public CustomPublishSubscribeErrorChannel customErrorChannel() {
            return new CustomPublishSubscribeErrorChannel();
        }

        /**
         * 默认topic及映射的topic（不含前缀）
         */
        private static Set<String> topics(CloudtMqProperties mqProperties) {
            Set<String> topics = new LinkedHashSet<>();
            topics.add(CharSequenceUtil.blankToDefault(mqProperties.getTopicDefault(), MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL));
            if (CollUtil.isNotEmpty(mqProperties.getTopicMappings())) {
                mqProperties.getTopicMappings().forEach(m -> topics.add(m.getTopic()));
            }
            return topics;
        }
    }

    /**
     * 基于Redis Stream的实现
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "elitesland.mq", name = "queue-type", havingValue = "REDIS_STREAM")
    static class RedisStreamConfiguration {

        @Bean
        public RedisStreamMqProvider redisStreamMqProvider(CloudtMqProperties mqProperties,
                                                           ObjectProvider<MessageQueueStorage> queueStorageList,
                                                           RedisUtils redisUtils,
                                                           RedisWrapper redisWrapper,
                                                           TenantClientProvider tenantClientProvider,
                                                           ObjectProvider<TenantDataIsolateProvider> tenantDataIsolateProvider,
                                                           @Value("${spring.application.name:unknown}") String applicationName) {
            return new RedisStreamMqProvider(mqProperties, queueStorageList.orderedStream().collect(Collectors.toList()),
                    redisUtils, redisWrapper, tenantClientProvider, tenantDataIsolateProvider.getIfAvailable(), applicationName);
        }
    }
}
