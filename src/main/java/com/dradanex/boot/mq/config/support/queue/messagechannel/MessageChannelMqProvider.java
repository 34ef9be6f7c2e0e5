/*
 * Spring Cloud Stream transport for the provider base. sendMessage wraps the JSON payload with
 * headers for the logical channel, message ID, search keys, tenant and trace ID, then sends it
 * through StreamBridge to a topic taken from the configured mappings. consumer reads the same
 * headers back, restores the trace ID for the call and passes the payload to the base
 * consumeMessage. The header names written in sendMessage must match the ones read in consumer.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.mq.common.BaseMessage;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.mq.config.support.queue.AbstractMqProvider;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.integration.support.AbstractIntegrationMessageBuilder;
import org.springframework.integration.support.MutableMessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public class MessageChannelMqProvider extends AbstractMqProvider {

    private static final Logger logger = CloudtBootLoggerFactory.MQ_MSGCHANNEL.getLogger(MessageChannelMqProvider.class);

    /**
     * Kept here because the base class's properties field is private and obtainTopic needs the
     * topic settings.
     */
    private final CloudtMqProperties properties;
    private final StreamBridge streamBridge;

    public MessageChannelMqProvider(CloudtMqProperties properties,
                                    List<MessageQueueStorage> queueStorageList,
                                    TenantClientProvider tenantClientProvider,
                                    StreamBridge streamBridge,
                                    String applicationName) {
        super(properties, queueStorageList, tenantClientProvider, applicationName);
        this.properties = properties;
        this.streamBridge = streamBridge;
    }

    @Override
    protected void sendMessage(String channel, String messageId, long tenantId, String payload) {
        // 消息带上当前的跟踪号；没有时生成的跟踪号只随本次消息传递，不留在发送方线程中
        String traceId = MDC.get(MDC_TRACE_ID);
        if (CharSequenceUtil.isBlank(traceId)) {
            traceId = super.putTraceId();
            super.clearTraceId();
        }

        // 创建组装消息体
        AbstractIntegrationMessageBuilder<String> messageBuilder = MutableMessageBuilder.withPayload(payload)
                .setHeader("cloudt_message_original_channel", channel)
                .setHeader("cloudt_message_id", messageId)
                .setHeader("KEYS", obtainMessageKeys(payload.startsWith("{") ? JSONUtil.json2Obj(payload, HashMap.class, false, null) : null, messageId))  // 消息KEY
                .setHeader("current_tenant_id", tenantId)
                .setHeader("cloudt_traceid", traceId);

        // 组装消息
        Message<String> message = messageBuilder.build();

        // The logical channel travels in a header because several channels can share one topic.
        String topic = obtainTopic(channel);

        // 发送消息
        boolean res = streamBridge.send(topic, message);

        logger.info("sent MQ message result：{}->{}, {}", channel, topic, res);
    }

    public void consumer(Message<String> message) {
        MessageHeaders headers = message.getHeaders();
        String originalChannel = headers.get("cloudt_message_original_channel", String.class);
        String messageId = headers.get("cloudt_message_id", String.class);
        Object tenantId = headers.get("current_tenant_id");
        // A tenant header such as the string "42" becomes 42L; a missing header, or one like "abc"
        // that cannot be parsed, falls back to the default tenant.
        if (!(tenantId instanceof Long)) {
            try {
                tenantId = (tenantId == null ? TenantConstant.DEFAULT_TENANT_ID : Long.parseLong(tenantId.toString()));
            } catch (Exception e) {
                logger.error("消息的租户ID转换异常：{}", tenantId, e);
                tenantId = TenantConstant.DEFAULT_TENANT_ID;
            }
        }
        String traceId = headers.get("cloudt_traceid", String.class);

        // The sender's trace ID is applied for this consume only and cleared in finally, so the
        // thread does not carry it into later messages.
        super.putTraceId(traceId);
        try {
            super.consumeMessage(originalChannel, messageId, (Long) tenantId, message.getPayload());
        } finally {
            super.clearTraceId();
        }
    }

    /**
     * Example: messageId "m1" with businessKey "ORD-7" gives "m1 ORD-7"; with a blank or
     * non-string businessKey it gives "m1".
     */
    protected <T extends Serializable> String obtainMessageKeys(T payload, String messageId) {
        List<String> keys = new ArrayList<>(4);
        keys.add(messageId);

        if (payload instanceof BaseMessage) {
            String businessKey = ((BaseMessage) payload).getBusinessKey();
            if (CharSequenceUtil.isNotBlank(businessKey)) {
                keys.add(businessKey);
            }
        } else if (payload instanceof Map) {
            Object businessKey = ((Map<?, ?>) payload).get("businessKey");
            if (businessKey instanceof String && CharSequenceUtil.isNotBlank((String) businessKey)) {
                keys.add((String) businessKey);
            }
        }

        return String.join(" ", keys);
    }

    protected String obtainTopic(String channel) {
        String topic = null;
        if (CollUtil.isNotEmpty(properties.getTopicMappings())) {
            for (CloudtMqProperties.TopicMapping topicMapping : properties.getTopicMappings()) {
                // Every mapping is checked, so when one channel appears in several mappings the
                // last one wins.
                if (topicMapping.getChannels().contains(channel)) {
                    topic = topicMapping.getTopic();
                }
            }
        }
        // Example: no mapping for the channel and no topicDefault gives
        // "cloudt_message_delegate_channel"; with topicPrefix "dev_" the result is
        // "dev_cloudt_message_delegate_channel".
        if (CharSequenceUtil.isBlank(topic)) {
            topic = CharSequenceUtil.blankToDefault(
                    properties.getTopicDefault(), "cloudt_message_delegate_channel");
        }
        return CharSequenceUtil.blankToDefault(properties.getTopicPrefix(), "") + topic;
    }

}
