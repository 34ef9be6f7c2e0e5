/*
 * Registers WebSocketRedisMessageSubscribe as a RedisMessageSubscribe bean. The annotation orders
 * this configuration ahead of the Redis auto-configuration, so the bean is defined before that
 * configuration is processed.
 */
package com.dradanex.boot.websocket.config;

import com.dradanex.boot.redis.CloudtRedisAutoConfiguration;
import com.dradanex.boot.redis.common.RedisMessageSubscribe;
import com.dradanex.boot.websocket.support.redis.WebSocketRedisMessageSubscribe;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;

@AutoConfigureBefore(CloudtRedisAutoConfiguration.class)
class CloudtWebSocketRedisAutoConfiguration {

    @Bean
    public RedisMessageSubscribe redisMessageSubscribeWebSocket() {
        return new WebSocketRedisMessageSubscribe();
    }

}
