/*
 * Error channel that logs every error and never hands it to subscribers. Both send overloads call
 * onSendError and return true, so senders always see the error as handled.
 */
package com.dradanex.boot.mq.config.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;

public class CustomPublishSubscribeErrorChannel extends PublishSubscribeChannel {

    private static final Logger logger = LoggerFactory.getLogger(CustomPublishSubscribeErrorChannel.class);

    @Override
    public boolean send(@NonNull Message<?> message, long timeout) {
        return onSendError(message);
    }

    @Override
    public boolean send(@NonNull Message<?> message) {
        return onSendError(message);
    }

    private boolean onSendError(Message<?> message) {
        // A message that is not an ErrorMessage gets only a generic line with no details.
        if (!(message instanceof ErrorMessage)) {
            logger.error("发送消息失败!");
            return true;
        }

        final ErrorMessage errorMessage = (ErrorMessage) message;
        if (!(errorMessage.getPayload() instanceof MessagingException)) {
            logger.error("发送消息失败：", errorMessage.getPayload());
            return true;
        }

        final MessagingException exp = (MessagingException) errorMessage.getPayload();
        // For a MessagingException, only its cause is logged, which skips the messaging wrapper.
        logger.error("发送消息失败：", exp.getCause());
        return true;
    }
}
