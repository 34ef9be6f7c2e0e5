package com.dradanex.boot.redis.common.support;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * RedisTemplate使用的序列化
 */
public interface RedisSerializerProvider {

    RedisSerializer<?> keySerializer();

    RedisSerializer<?> hashKeySerializer();

    RedisSerializer<?> valueSerializer();

    RedisSerializer<?> hashValueSerializer();

    RedisSerializer<String> stringSerializer();
}
