/*
 * Error channel that does not pass error messages on to subscribers; it only logs them. Both send
 * overloads report success whatever arrives, so a sender never sees a failure from this channel.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.slf4j.Logger;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;

/**
 * 消息发送和消息接收的错误处理，不管成功与否都返回true
 */
public class CustomPublishSubscribeErrorChannel extends PublishSubscribeChannel {

    private static final Logger logger = CloudtBootLoggerFactory.MQ_MSGCHANNEL
            .getLogger(CustomPublishSubscribeErrorChannel.class);

    public boolean send(@NonNull Message<?> message, long timeout) {
        return onSendError(message);
    }

    public boolean send(@NonNull Message<?> message) {
        return onSendError(message);
    }

    private boolean onSendError(Message<?> message) {
        // Non-error messages, and error payloads that are not a MessagingException, are logged as
        // they are. For a MessagingException only its cause is logged.
        if (!(message instanceof ErrorMessage errorMessage)) {
            logger.error("发送消息失败!");
            return true;
        }
        if (!(errorMessage.getPayload() instanceof MessagingException)) {
            logger.error("发送消息失败：", errorMessage.getPayload());
            return true;
        }
        MessagingException exp = (MessagingException) errorMessage.getPayload();
        logger.error("发送消息失败：", exp.getCause());
        return true;
    }
}
