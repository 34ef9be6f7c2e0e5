package com.dradanex.boot.auth.client.config;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.config.support.RedisAuthenticationCache;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.redis.CloudtRedisAutoConfiguration;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.wrapper.RedisWrapper;

import org.springframework.beans.factory.ObjectProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 认证信息缓存配置（Redis）
 */
@AutoConfigureAfter(CloudtRedisAutoConfiguration.class)
@ConditionalOnBean(name = "redisTemplate")
public class CloudtAuthorizationCacheAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public AuthenticationCache authenticationCache(@Qualifier("redisTemplate") RedisTemplate<Object, Object> redisTemplate) {
        return new RedisAuthenticationCache(redisTemplate);
    }

    /**
     * 认证使用的Redis操作
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(RedisUtils.class)
    public RedisHelper redisHelper(RedisUtils redisUtils, ObjectProvider<RedisWrapper> redisWrapperProvider) {
        return new RedisHelper(redisUtils, redisWrapperProvider);
    }
}
