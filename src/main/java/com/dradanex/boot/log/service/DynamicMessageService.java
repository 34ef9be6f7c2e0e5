/*
 * Sends any payload to a destination named at call time through Spring Cloud Stream's
 * StreamBridge. It returns the bridge's send result unchanged, and logs that result with the
 * message only when trace level is enabled.
 */
package com.dradanex.boot.log.service;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.slf4j.Logger;
import org.springframework.cloud.stream.function.StreamBridge;

public class DynamicMessageService {
    private final static Logger logger = CloudtBootLoggerFactory.LOG.getLogger(DynamicMessageService.class);

    private final StreamBridge streamBridge;

    public DynamicMessageService(StreamBridge streamBridge) {
        this.streamBridge = streamBridge;
    }

    public boolean sendMessage(String destination, Object message) {
        boolean isSuccess = this.streamBridge.send(destination, message);
        if (logger.isTraceEnabled()) {
            logger.trace("动态MQ消息发送：{}-{}", isSuccess, message);
        }
        return isSuccess;
    }
}
