/*
 * Thin wrapper that sends any payload to a named binding destination through Spring Cloud Stream's
 * StreamBridge and reports whether the send was accepted.
 */
package com.dradanex.boot.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.function.StreamBridge;

/**
 * <p>Title: DynamicMessageService</p>
 * <p>Description: 动态消息发送</p>
 *
 */
public class DynamicMessageService {
    private static final Logger log = LoggerFactory.getLogger(DynamicMessageService.class);
    private final StreamBridge streamBridge;

    public DynamicMessageService(StreamBridge streamBridge) {
        this.streamBridge = streamBridge;
    }

    public boolean sendMessage(String destination, Object message) {
        // StreamBridge resolves the destination name at send time; the boolean is returned
        // unchanged and logged only at trace level.
        boolean isSuccess = streamBridge.send(destination, message);
        if (log.isTraceEnabled()) {
            log.trace("动态MQ消息发送：{}-{}", isSuccess, message);
        }
        return isSuccess;
    }
}
