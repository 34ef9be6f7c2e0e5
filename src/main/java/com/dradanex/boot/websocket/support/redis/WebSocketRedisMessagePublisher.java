package com.dradanex.boot.websocket.support.redis;

import cn.hutool.core.codec.Base64;

import com.dradanex.boot.websocket.handler.WebSocketMsgPublishable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 经Redis发布WebSocket消息（channel为cloudt_websocket），由各服务的{@link WebSocketRedisMessageSubscribe}发送至本地的会话
 */
public class WebSocketRedisMessagePublisher implements WebSocketMsgPublishable {
    private static final Logger log = LoggerFactory.getLogger(WebSocketRedisMessagePublisher.class);

    private final RedisTemplate<Object, Object> redisTemplate;

    public WebSocketRedisMessagePublisher(RedisTemplate<Object, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void publish(String msg, String... unames) {
        send(new RedisWebSocketMsg(msg, null, unames));
    }

    @Override
    public void publish(byte[] msg, String... unames) {
        send(new RedisWebSocketMsg(null, Base64.encode(msg), unames));
    }

    private void send(RedisWebSocketMsg msg) {
        log.debug("发布WebSocket消息至{}：{}", WebSocketRedisConstant.CHANNEL, msg);
        redisTemplate.convertAndSend(WebSocketRedisConstant.CHANNEL, msg);
    }
}
