package com.dradanex.boot.redis.support;

import com.dradanex.boot.redis.common.CacheKeyGenerator;
import com.dradanex.boot.redis.common.support.RedisSerializerProvider;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 默认的序列化：key加上前缀，值使用JDK序列化以保留类型
 */
public class DefaultRedisSerializerProvider implements RedisSerializerProvider {

    private final RedisSerializer<String> keySerializer;
    private final RedisSerializer<Object> valueSerializer = new JdkSerializationRedisSerializer(getClass().getClassLoader());

    public DefaultRedisSerializerProvider(CacheKeyGenerator cacheKeyGenerator) {
        this.keySerializer = new RedisSerializer<>() {
            @Override
            public byte[] serialize(String key) {
                return key == null ? null : cacheKeyGenerator.computeKey(key).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String deserialize(byte[] bytes) {
                return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            }
        };
    }

    @Override
    public RedisSerializer<?> keySerializer() {
        return keySerializer;
    }

    @Override
    public RedisSerializer<?> hashKeySerializer() {
        return StringRedisSerializer.UTF_8;
    }

    @Override
    public RedisSerializer<?> valueSerializer() {
        return valueSerializer;
    }

    @Override
    public RedisSerializer<?> hashValueSerializer() {
        return valueSerializer;
    }

    @Override
    public RedisSerializer<String> stringSerializer() {
        return StringRedisSerializer.UTF_8;
    }
}
