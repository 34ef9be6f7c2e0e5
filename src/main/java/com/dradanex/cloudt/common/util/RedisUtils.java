package com.dradanex.cloudt.common.util;

import com.dradanex.boot.redis.common.CacheKeyGenerator;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;

/**
 * Redis工具类
 */
@SuppressWarnings("rawtypes")
public class RedisUtils extends com.dradanex.boot.redis.util.RedisUtils {

    public RedisUtils(RedisTemplate<Object, Object> redisTemplate, StreamMessageListenerContainer streamMessageListenerContainer,
                      CacheKeyGenerator keyGenerator) {
        super(redisTemplate, streamMessageListenerContainer, keyGenerator);
    }
}
