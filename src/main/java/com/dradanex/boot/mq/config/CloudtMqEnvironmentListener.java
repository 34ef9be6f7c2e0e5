/*
 * Applies the elitesland.mq settings to Spring Cloud Stream binding properties before the
 * application context is refreshed. When the context-initialized event arrives, onApplicationEvent
 * gets the environment's defaultProperties map and hands it to createDefaultProperties. That
 * method binds CloudtMqProperties and resolves consumer groups through createConsumerGroup. It
 * then calls createTopicBinding once for the default topic and once for each distinct topic
 * mapping. Each call writes destination, error-channel and group keys into that shared map.
 */
package com.dradanex.boot.mq.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mq.common.MessageQueueConstant;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.lang.NonNull;

/**
 * <p>Description: CloudtMq相关配置环境变量</p>
 */
class CloudtMqEnvironmentListener implements SmartApplicationListener, Ordered {
    private static final Logger logger = CloudtBootLoggerFactory.MQ.getLogger(CloudtMqEnvironmentListener.class);

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // This returns true for ApplicationContextInitializedEvent and for its supertypes, such as
        // ApplicationEvent, so onApplicationEvent checks the runtime type again.
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationContextInitializedEvent) {
            Environment env = ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            // Only a StandardEnvironment is handled; any other Environment makes the listener do
            // nothing.
            if (!(env instanceof StandardEnvironment)) {
                return;
            }
            // 绑定配置写入默认PropertySource
            StandardEnvironment environment = (StandardEnvironment) ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            // A context without a defaultProperties source fails here, before any MQ setting is
            // bound.
            PropertySource<?> propertySource = environment.getPropertySources().get("defaultProperties");
            if (propertySource == null) {
                throw new IllegalStateException("缺少默认PropertySource");
            }

            // This is an unchecked cast, and the map is changed in place, so the keys added later
            // are read through this same property source.
            Map<String, Object> defaultProperties = (Map<String, Object>) propertySource.getSource();

            this.createDefaultProperties(environment, defaultProperties);
        }
    }

    /**
     * Highest precedence lets these keys be written before other listeners for the same event run.
     */
    @Override
    public int getOrder() {
        // 尽早执行
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private Map<String, Object> createDefaultProperties(ConfigurableEnvironment environment, Map<String, Object> defaultProperties) {
        // 绑定MQ配置
        final CloudtMqProperties props = Binder.get(environment).bindOrCreate("elitesland.mq", CloudtMqProperties.class);

        // Only an explicit false disables MQ; a missing or null enabled value continues. When
        // disabled, the map is returned unchanged.
        if (Boolean.FALSE.equals(props.getEnabled())) {
            logger.warn("CloudtMQ已禁用");
            return defaultProperties;
        }

        String topicPrefix = props.getTopicPrefix();

        String consumerGroup = props.getConsumerGroup();
        // An explicitly configured group is used as is; a blank group is derived from the prefix
        // and the application name.
        if (CharSequenceUtil.isBlank(consumerGroup)) {
            consumerGroup = createConsumerGroup(environment, topicPrefix);
        }

        // 默认Topic
        String topicName = CharSequenceUtil.blankToDefault(props.getTopicDefault(), MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL);

        // 默认topic的输入输出绑定
        this.createTopicBinding(defaultProperties, consumerGroup, topicPrefix, topicName);

        if (CollUtil.isNotEmpty(props.getTopicMappings())) {
            // The set is seeded with the default topic, so a mapping for that topic, or a repeat
            // of an earlier mapping, is skipped with a warning and the first one wins.
            Set<String> existsTopics = new HashSet<>();
            existsTopics.add(topicName);
            for (CloudtMqProperties.TopicMapping topicMapping : props.getTopicMappings()) {
                // A blank topic or empty channel list throws and stops startup; these checks run
                // before the duplicate check.
                Assert.notBlank(topicMapping.getTopic(), "topicMapping中topic不能为空");
                Assert.notEmpty(topicMapping.getChannels(), "topicMapping中channels不能为空");

                if (existsTopics.contains(topicMapping.getTopic())) {
                    logger.warn("存在重复的映射：{}", topicMapping.getTopic());
                    continue;
                }
                existsTopics.add(topicMapping.getTopic());

                String tempGroup = topicMapping.getConsumerGroup();
                if (CharSequenceUtil.isBlank(tempGroup)) {
                    // The derived group combines prefix and topic. With prefix "dev_" and topic
                    // "audit", the group is "dev_audit", then the group-prefix constant, then the
                    // application name.
                    tempGroup = createConsumerGroup(environment, CharSequenceUtil.nullToEmpty(topicPrefix) + topicMapping.getTopic());
                }
                this.createTopicBinding(defaultProperties, tempGroup, topicPrefix, topicMapping.getTopic());
            }
        }

        logger.info("CloudtMq: consumer group is {}, default topic is {}", consumerGroup, topicName);

        return defaultProperties;
    }

    /**
     * 通用创建topic
     *
     * @param defaultProperties 配置map
     * @param consumerGroup     消费组
     * @param topicPrefix       topic前缀
     * @param topicName         topic名称，别名
     */
    private void createTopicBinding(Map<String, Object> defaultProperties,
                                    String consumerGroup,
                                    String topicPrefix,
                                    String topicName) {
        // With prefix "dev_" and topicName "audit", the destination is "dev_audit", while the
        // binding keys keep the bare name "audit" plus the input or output suffix.
        String topic = CharSequenceUtil.isBlank(topicPrefix) ? topicName : (topicPrefix + topicName);

        defaultProperties.put("spring.cloud.stream.bindings." + topicName + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_OUTPUT + ".destination", topic);
        // Only the output binding turns on the producer error channel; only the input binding gets
        // a consumer group.
        defaultProperties.put("spring.cloud.stream.bindings." + topicName + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_OUTPUT + ".producer.error-channel-enabled", true);
        defaultProperties.put("spring.cloud.stream.bindings." + topicName + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT + ".destination", topic);
        defaultProperties.put("spring.cloud.stream.bindings." + topicName + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT + ".group", consumerGroup);
    }

    private String createConsumerGroup(ConfigurableEnvironment environment, String topicPrefix) {
        //应用名称必须配置
        String appName = environment.getProperty("spring.application.name");
        // A blank application name is logged and replaced with "unknown" rather than failing.
        if (CharSequenceUtil.isBlank(appName)) {
            logger.error("应用名称为空：{}", "spring.application.name");
            appName = "unknown";
        }

        return (CharSequenceUtil.isBlank(topicPrefix) ? "" : topicPrefix)
                + MessageQueueConstant.CLOUDT_MESSAGE_CHANNEL_INPUT_GROUP_PREFIX
                + appName;
    }
}
