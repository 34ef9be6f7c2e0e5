package com.dradanex.boot.redis.util;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.redis.common.CacheKeyGenerator;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.redis.RedisSystemException;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;

/**
 * Redis工具类，key的前缀由RedisTemplate的key序列化统一加上
 */
@SuppressWarnings("rawtypes")
public class RedisUtils {
    private static final Logger logger = CloudtBootLoggerFactory.CACHE_REDIS.getLogger(RedisUtils.class);

    private final RedisTemplate<Object, Object> redisTemplate;
    private final StreamMessageListenerContainer streamMessageListenerContainer;
    private final CacheKeyGenerator keyGenerator;

    public RedisUtils(RedisTemplate<Object, Object> redisTemplate, StreamMessageListenerContainer streamMessageListenerContainer,
                      CacheKeyGenerator keyGenerator) {
        this.redisTemplate = redisTemplate;
        this.streamMessageListenerContainer = streamMessageListenerContainer;
        this.keyGenerator = keyGenerator;
    }

    /**
     * 获取缓存
     *
     * @param key 键
     * @return 值
     */
    public Object get(String key) {
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    /**
     * 放入缓存
     *
     * @param key   键
     * @param value 值
     * @return 是否成功
     */
    public boolean set(String key, Object value) {
        try {
            redisTemplate.opsForValue().set(key, value);
            return true;
        } catch (Exception e) {
            logger.error("Redis设置缓存异常：{}", key, e);
            return false;
        }
    }

    /**
     * 放入缓存并设置过期时间
     *
     * @param key   键
     * @param value 值
     * @param time  过期时间（秒），小于等于0时不过期
     * @return 是否成功
     */
    public boolean set(String key, Object value, long time) {
        return set(key, value, time, TimeUnit.SECONDS);
    }

    /**
     * 放入缓存并设置过期时间
     *
     * @param key      键
     * @param value    值
     * @param time     过期时间，小于等于0时不过期
     * @param timeUnit 时间单位
     * @return 是否成功
     */
    public boolean set(String key, Object value, long time, TimeUnit timeUnit) {
        if (time <= 0) {
            return set(key, value);
        }
        try {
            redisTemplate.opsForValue().set(key, value, time, timeUnit);
            return true;
        } catch (Exception e) {
            logger.error("Redis设置缓存异常：{}", key, e);
            return false;
        }
    }

    /**
     * 删除缓存
     *
     * @param keys 键
     */
    public void del(String... keys) {
        if (keys != null && keys.length > 0) {
            redisTemplate.delete(Arrays.asList(keys));
        }
    }

    /**
     * 获取Hash中的值
     *
     * @param key  键
     * @param item 项
     * @return 值
     */
    public Object hget(String key, String item) {
        return redisTemplate.opsForHash().get(key, item);
    }

    /**
     * 创建Stream的消费者，消费组不存在时创建
     *
     * @param streamKey    Stream的键
     * @param groupName    消费组
     * @param consumerName 消费者名称
     * @return 消费者
     */
    public Consumer createStreamConsumer(String streamKey, String groupName, String consumerName) {
        try {
            redisTemplate.opsForStream().createGroup(streamKey, ReadOffset.latest(), groupName);
        } catch (RedisSystemException | InvalidDataAccessApiUsageException e) {
            // 消费组已存在（Redisson连接时为InvalidDataAccessApiUsageException）
            logger.debug("Stream {}的消费组{}已存在", streamKey, groupName);
        }
        return Consumer.from(groupName, consumerName);
    }

    public CacheKeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public StreamMessageListenerContainer getStreamMessageListenerContainer() {
        return streamMessageListenerContainer;
    }
}
