package com.dradanex.boot.redis.common;

import java.io.Serializable;

/**
 * Redis消息订阅者，自动注册到消息监听容器
 */
public interface RedisMessageSubscribe {

    /**
     * @return 订阅的channel
     */
    String[] channel();

    /**
     * @return 订阅的channel模式
     */
    default String[] channelPattern() {
        return new String[0];
    }

    /**
     * 收到消息
     *
     * @param message 消息
     * @param channel 消息的channel
     * @param <T>     消息类型
     */
    <T extends Serializable> void onMessage(T message, String channel);
}
