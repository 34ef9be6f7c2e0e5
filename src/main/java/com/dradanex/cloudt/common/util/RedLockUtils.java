package com.dradanex.cloudt.common.util;

import com.dradanex.boot.redis.common.CacheKeyGenerator;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.ObjectProvider;

/**
 * 基于Redisson的分布式锁
 */
public class RedLockUtils {

    private final CacheKeyGenerator cacheKeyGenerator;
    private final ObjectProvider<RedissonClient> redissonClientProvider;

    public RedLockUtils(CacheKeyGenerator cacheKeyGenerator, ObjectProvider<RedissonClient> redissonClientProvider) {
        this.cacheKeyGenerator = cacheKeyGenerator;
        this.redissonClientProvider = redissonClientProvider;
    }

    /**
     * 获取锁，key加上前缀
     *
     * @param key 锁的key
     * @return 锁
     */
    public RLock getLock(String key) {
        return redissonClientProvider.getObject().getLock(cacheKeyGenerator.computeKey(key));
    }
}
