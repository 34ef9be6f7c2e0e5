/*
 * Sends any message object to a destination named at call time through Spring Cloud Stream's
 * StreamBridge, and hands back whether the send succeeded.
 */
package com.dradanex.boot.log.operationlog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.function.StreamBridge;

/**
 * 动态MQ消息发送
 */
public class DynamicMessageService {

    private static final Logger log = LoggerFactory.getLogger(DynamicMessageService.class);
    private final StreamBridge streamBridge;

    public DynamicMessageService(StreamBridge streamBridge) {
        this.streamBridge = streamBridge;
    }

    /**
     * 发送动态消息
     *
     * @param destination 目标
     * @param message     消息体
     * @return 发送成功状态
     */
    public boolean sendMessage(String destination, Object message) {
        // The boolean comes straight from StreamBridge.send; failures are not retried here, only
        // reported to the caller.
        boolean isSuccess = streamBridge.send(destination, message);
        if (log.isTraceEnabled()) {
            log.trace("动态MQ消息发送：{}-{}", isSuccess, message);
        }
        return isSuccess;
    }
}
