package com.dradanex.boot.redis.support;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.redis.common.RedisMessageSubscribe;

import java.io.Serializable;

import org.slf4j.Logger;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 将Redis消息反序列化后交给订阅者
 */
public class RedisMessageDelegate implements MessageListener {
    private static final Logger logger = CloudtBootLoggerFactory.CACHE_REDIS.getLogger(RedisMessageDelegate.class);

    private final RedisMessageSubscribe subscribe;
    private final RedisSerializer<String> channelSerializer;
    private final RedisSerializer<?> valueSerializer;

    public RedisMessageDelegate(RedisMessageSubscribe subscribe, RedisSerializer<String> channelSerializer,
                                RedisSerializer<?> valueSerializer) {
        this.subscribe = subscribe;
        this.channelSerializer = channelSerializer;
        this.valueSerializer = valueSerializer;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String channel = channelSerializer.deserialize(message.getChannel());
        Object body = valueSerializer.deserialize(message.getBody());
        if (!(body instanceof Serializable)) {
            logger.warn("忽略{}的消息，无法反序列化为Serializable：{}", channel, body);
            return;
        }
        try {
            subscribe.onMessage((Serializable) body, channel);
        } catch (Exception e) {
            logger.error("处理{}的消息异常：", channel, e);
        }
    }
}
