package com.dradanex.boot.redis.common.support;

/**
 * Redis key的前缀，如按租户区分
 */
@FunctionalInterface
public interface RedisKeyPrefix {

    /**
     * @return key的前缀
     */
    String getKeyPrefix();
}
