package com.dradanex.boot.redis.common;

/**
 * 缓存key生成器，为key加上前缀
 */
@FunctionalInterface
public interface CacheKeyGenerator {

    /**
     * 计算实际使用的key
     *
     * @param key 业务key
     * @return 实际的key
     */
    String computeKey(String key);
}
