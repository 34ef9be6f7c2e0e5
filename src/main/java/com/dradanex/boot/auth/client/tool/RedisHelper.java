package com.dradanex.boot.auth.client.tool;

import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.wrapper.RedisWrapper;

import java.util.function.Function;

import org.springframework.beans.factory.ObjectProvider;

/**
 * 认证使用的Redis操作：经{@link RedisWrapper}执行（如切换租户的Redis）
 */
public class RedisHelper {

    private final RedisUtils redisUtils;
    private final ObjectProvider<RedisWrapper> redisWrapperProvider;

    public RedisHelper(RedisUtils redisUtils, ObjectProvider<RedisWrapper> redisWrapperProvider) {
        this.redisUtils = redisUtils;
        this.redisWrapperProvider = redisWrapperProvider;
    }

    /**
     * 执行Redis操作
     *
     * @param operation 操作
     * @param <T>       结果类型
     * @return 结果
     */
    public <T> T execute(Function<RedisUtils, T> operation) {
        RedisWrapper redisWrapper = redisWrapperProvider.getIfAvailable();
        if (redisWrapper == null) {
            return operation.apply(redisUtils);
        }
        return redisWrapper.apply(() -> operation.apply(redisUtils), null);
    }
}
