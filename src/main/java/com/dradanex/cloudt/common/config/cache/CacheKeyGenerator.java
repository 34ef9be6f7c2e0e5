package com.dradanex.cloudt.common.config.cache;

/**
 * 缓存key生成器
 */
@FunctionalInterface
public interface CacheKeyGenerator extends com.dradanex.boot.redis.common.CacheKeyGenerator {
}
