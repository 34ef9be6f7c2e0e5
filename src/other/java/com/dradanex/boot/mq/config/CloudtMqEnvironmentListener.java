/*
 * Before any beans are created, writes Spring Cloud Stream binding settings for the
 * cloudt_message_delegate_channel input and output into the environment's defaultProperties
 * source. The settings are derived from the elitesland.mq properties. The listener reacts only to
 * ApplicationContextInitializedEvent and asks for the highest precedence among listeners. Both
 * channels get the same topic, optionally prefixed. The input also gets a consumer group, the
 * producer gets its error channel switched on, and auto-startup is turned off for both channels
 * when MQ is explicitly disabled.
 */
package com.dradanex.boot.mq.config;

import cn.hutool.core.text.CharSequenceUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

/**
 * 针对消息队列的TOPIC前缀处理
 */
class CloudtMqEnvironmentListener implements SmartApplicationListener, Ordered {

    private static final Logger log = LoggerFactory.getLogger(CloudtMqEnvironmentListener.class);

    /**
     * isAssignableFrom accepts ApplicationContextInitializedEvent and its supertypes, which is why
     * onApplicationEvent still checks the concrete event type.
     */
    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        //  属性文件就绪
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    /**
     * 根据环境变量动态配置消息队列的topic
     *
     * @param event  ApplicationContextInitializedEvent对象
     */
    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationContextInitializedEvent) {
            // Environments that are not a StandardEnvironment are skipped without any settings
            // being written.
            if(!(((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment() instanceof StandardEnvironment)) {
                return;
            }
            StandardEnvironment environment = (StandardEnvironment) ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            PropertySource<?> propertySource = environment.getPropertySources().get("defaultProperties");
            // Start-up fails when there is no defaultProperties source, because the settings would
            // have nowhere to go.
            if(propertySource == null){
                throw new IllegalStateException("缺少默认PropertySource");
            }
            // The source's backing map is written to directly, so the entries added below show up
            // through the environment without registering a new source.
            Map<String, Object> defaultProperties = (Map<String, Object>) propertySource.getSource();
            createDefaultProperties(environment, defaultProperties);
        }
    }

    @Override
    public int getOrder() {
        return HIGHEST_PRECEDENCE;
    }

    private Map<String, Object> createDefaultProperties(ConfigurableEnvironment environment, Map<String, Object> defaultProperties) {
        // 针对所有通道的TOPIC前缀，只针对具体的通道可以指定TOPIC。
        String topicPrefix = environment.getProperty("elitesland.mq.topic-prefix");
        // With topic-prefix dev_, the topic is dev_cloudt_message_delegate_channel; a blank or
        // unset prefix gives the bare channel name.
        String topic = CharSequenceUtil.isBlank(topicPrefix) ?
                "cloudt_message_delegate_channel":topicPrefix+"cloudt_message_delegate_channel";
        // 输出channel设置TOPIC
        defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_output.destination", topic);

        // 输入channel设置TOPIC
        defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_input.destination", topic);

        // 首选使用指定的group
        String consumerGroup = environment.getProperty("elitesland.mq.consumer-group");
        // A configured group takes priority; only a blank one leads to a generated name.
        if (CharSequenceUtil.isBlank(consumerGroup)) {
            consumerGroup = createConsumerGroup(environment, topicPrefix);
        }
        defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_input.group", consumerGroup);

        // 设置生产者必需使用默认的异常通道
        defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_output.producer.error-channel-enabled", true);

        // 读取是否启用MQ
        String enabledStr = environment.getProperty("elitesland.mq.enabled");
        // 仅明确为false时禁用自动启动，默认都是生效的
        boolean disabled = StringUtils.hasText(enabledStr) && Boolean.FALSE.toString().equalsIgnoreCase(enabledStr);
        // Only a case-insensitive false disables the channels; an unset or blank value, or any
        // other text, leaves auto-startup on.
        if (disabled) {
            defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_output.producer.auto-startup", false);
            defaultProperties.put("spring.cloud.stream.bindings.cloudt_message_delegate_channel_input.consumer.auto-startup", false);
        }
        log.info("CloudtMq: group is {}, topic is {}, state is {}", consumerGroup, topic, enabledStr);

        return defaultProperties;
    }

    /**
     * 创建消费者分组名称
     *
     * @param environment ConfigurableEnvironment对象
     * @param topicPrefix topic前缀
     * @return 消费者分组名称
     */
    private String createConsumerGroup(ConfigurableEnvironment environment, String topicPrefix) {
        String appName = environment.getProperty("spring.application.name");
        // A missing application name is logged and replaced by unknown, so a group name is still
        // produced.
        if (CharSequenceUtil.isBlank(appName)) {
            log.error("应用名称为空：spring.application.name");
            appName = "unknown";
        }
        // For prefix dev_ and application name order, the result is
        // dev_cloudt_message_consumer_order; without a prefix it is cloudt_message_consumer_order.
        return (CharSequenceUtil.isBlank(topicPrefix) ? "" : topicPrefix) + "cloudt_message_consumer_" + appName;
    }
}
