/*
 * Receives messages from one shared input channel, hands each to the listeners registered for the
 * channel named in its header, and reports the outcome to any configured storages. The consumer
 * checks the consume switch, the header and the payload, reads the payload into each listener's
 * type, calls every listener, then passes the message id, elapsed time and last failure to
 * updateConsumeResult. Storages arrive through setQueueStorageList; until then the list is empty
 * and reporting is skipped.
 */
package com.dradanex.boot.mq.config.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.util.ExceptionsUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.Message;

/**
 * 用于统一处理消费相关操作
 *
 */
public class MessageQueueConsumerDelegate {
    private static final Logger log = LoggerFactory.getLogger(MessageQueueConsumerDelegate.class);

    private final MessageCommonSupport messageCommonSupport;
    private final CloudtMqProperties mqProperties;
    /**
     * Starts empty so updateConsumeResult returns early when no storages are set.
     */
    private List<MessageQueueStorage> queueStorageList = Collections.emptyList();

    public MessageQueueConsumerDelegate(MessageCommonSupport messageCommonSupport,
                                        CloudtMqProperties mqProperties) {
        this.messageCommonSupport = messageCommonSupport;
        this.mqProperties = mqProperties;
    }

    @StreamListener("cloudt_message_delegate_channel_input")
    public void consumer(Message<String> message) {
        // Only an explicit false stops consumption; a null setting still lets messages through.
        if (Boolean.FALSE.equals(mqProperties.getAllowConsume())) {
            log.info("mq consumer is disabled");
            return ;
        }

        String originalChannel = message.getHeaders().get("cloudt_message_original_channel", String.class);
        if (CharSequenceUtil.isBlank(originalChannel)) {
            log.info("未找到消息的channel，忽略消息");
            return;
        }

        if (CharSequenceUtil.isBlank(message.getPayload())) {
            log.info("消息体为空，忽略消息");
            return;
        }

        // An unregistered channel yields an empty list, so the message is dropped and no result is
        // recorded.
        List<MessageCommonSupport.MessageQueueListenerWrapper> listeners =
                messageCommonSupport.getListenerMap()
                        .getOrDefault(originalChannel, Collections.emptyList());
        if (listeners.isEmpty()) {
            return;
        }

        String messageId = message.getHeaders().get("cloudt_message_id", String.class);
        // Keeps only the latest failure: if the first of two listeners throws and the second
        // succeeds, the first error is still reported, and one failure never stops later
        // listeners.
        Throwable exp = null;
        long start = System.currentTimeMillis();

        for (MessageCommonSupport.MessageQueueListenerWrapper listener : listeners) {
            log.info("{}开始消费消息：{}", listener.getMessageQueueListener().getClass().getName(), messageId);
            try {
                // The payload is read once per listener because each listener declares its own
                // type; a failed read or cast is caught like a listener error.
                Object msg = messageCommonSupport.readMessage(message.getPayload(), listener.getMessageType());
                listener.getMessageQueueListener().onConsume(originalChannel, (Serializable) msg);
            } catch (Throwable e) {
                log.error("消费者{}消费消息{}异常：", listener.getMessageQueueListener().getClass().getName(), message.getPayload(), e);
                exp = e;
            }
        }

        // Covers all listeners together, e.g. 30 ms plus 50 ms gives about 80 ms.
        long costTime = System.currentTimeMillis() - start;
        updateConsumeResult(messageId, costTime, exp);
    }

    public void setQueueStorageList(List<MessageQueueStorage> queueStorageList) {
        this.queueStorageList = ObjectUtil.defaultIfNull(queueStorageList, Collections.emptyList());
    }

    private void updateConsumeResult(String messageId, long costTime,  Throwable exp) {
        if (CollUtil.isEmpty(queueStorageList)) {
            return;
        }

        if (CharSequenceUtil.isBlank(messageId)) {
            log.warn("消息ID为空，忽略更新消费结果");
            return;
        }

        // Success means no listener threw.
        boolean success = exp == null;
        try {
            String expMsg = exp == null ? null : ExceptionsUtil.stackTraceAllToString(exp);

            for (MessageQueueStorage storage : queueStorageList) {
                storage.updateConsumeResult(messageId, success, expMsg, costTime);
            }
        }catch (Exception e) {
            log.error("更新消费结果异常：{}", messageId, e);
        }
    }
}
