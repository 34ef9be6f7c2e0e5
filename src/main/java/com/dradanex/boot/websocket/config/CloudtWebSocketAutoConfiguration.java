package com.dradanex.boot.websocket.config;

import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.redis.CloudtRedisAutoConfiguration;
import com.dradanex.boot.websocket.CloudtWebSocketHandler;
import com.dradanex.boot.websocket.CloudtWebSocketTemplate;
import com.dradanex.boot.websocket.handler.WebSocketMsgPublishable;
import com.dradanex.boot.websocket.support.AuthHandshakeInterceptor;
import com.dradanex.boot.websocket.support.CloudtWebSocketHandlerDelegate;
import com.dradanex.boot.websocket.support.redis.WebSocketRedisMessagePublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

import java.util.Arrays;

/**
 * WebSocket配置：各{@link CloudtWebSocketHandler}按其paths()注册（握手时认证），及服务端推送消息的{@link CloudtWebSocketTemplate}
 */
@EnableWebSocket
@ConditionalOnClass(WebSocketConfigurer.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureAfter(CloudtRedisAutoConfiguration.class)
public class CloudtWebSocketAutoConfiguration implements WebSocketConfigurer {
    private static final Logger log = LoggerFactory.getLogger(CloudtWebSocketAutoConfiguration.class);

    private final ObjectProvider<CloudtWebSocketHandler<?, ?>> handlers;
    private final UserDetailProvider userDetailProvider;

    public CloudtWebSocketAutoConfiguration(ObjectProvider<CloudtWebSocketHandler<?, ?>> handlers,
                                            UserDetailProvider userDetailProvider) {
        this.handlers = handlers;
        this.userDetailProvider = userDetailProvider;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        AuthHandshakeInterceptor interceptor = new AuthHandshakeInterceptor(userDetailProvider);
        for (CloudtWebSocketHandler<?, ?> handler : handlers) {
            registry.addHandler(new CloudtWebSocketHandlerDelegate<>(handler, userDetailProvider), handler.paths())
                    .addInterceptors(interceptor)
                    .setAllowedOrigins(handler.allowedOrigins())
                    .setAllowedOriginPatterns(handler.allowedOriginPatterns());
            log.info("注册WebSocket：{} -> {}", handler.getClass().getName(), Arrays.toString(handler.paths()));
        }
    }

    @Bean
    @ConditionalOnMissingBean
    public CloudtWebSocketTemplate cloudtWebSocketTemplate(ObjectProvider<WebSocketMsgPublishable> msgPublishable) {
        return new CloudtWebSocketTemplate(msgPublishable.getIfAvailable());
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(name = "redisTemplate")
    public WebSocketMsgPublishable webSocketRedisMessagePublisher(RedisTemplate<Object, Object> redisTemplate) {
        return new WebSocketRedisMessagePublisher(redisTemplate);
    }
}
