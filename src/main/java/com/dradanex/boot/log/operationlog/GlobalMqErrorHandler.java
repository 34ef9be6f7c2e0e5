/*
 * Listens on the Spring Integration error channel and, for each error whose payload is a
 * MessagingException, logs the failed message with its cause's message.
 */
package com.dradanex.boot.log.operationlog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.context.IntegrationContextUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

/**
 * MQ错误处理器
 *
 */
public class GlobalMqErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalMqErrorHandler.class);

    /**
     * Bound to the channel registered under Spring Integration's default error-channel bean name.
     */
    @ServiceActivator(inputChannel = IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME)
    public void handleError(Message<?> message) {
        // Payloads of any other type are ignored without logging.
        if (message.getPayload() instanceof MessagingException) {
            MessagingException exception = (MessagingException) message.getPayload();
            Message<?> failedMessage = exception.getFailedMessage();
            Throwable cause = exception.getCause();
            log.error("Error handling message {} due to: {}", failedMessage, cause.getMessage());
        }
    }
}
