/*
 * Takes messages from one Redis channel and sends each as a WebSocket text frame to the open
 * sessions of each account the message lists. Payloads that are not WebSocket messages are logged
 * and dropped. Closed sessions are unregistered instead of written to.
 */
package com.dradanex.boot.websocket.support.redis;

import com.dradanex.boot.redis.common.RedisMessageSubscribe;
import com.dradanex.boot.websocket.support.WebSocketSessionManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketRedisMessageSubscribe implements RedisMessageSubscribe {
    private static final Logger log = LoggerFactory.getLogger(WebSocketRedisMessageSubscribe.class);

    @Override
    public String[] channel() {
        // Listens only on the package-wide channel constant, so publishers must use that same
        // name.
        return new String[]{WebSocketRedisConstant.CHANNEL};
    }

    @Override
    public <T extends Serializable> void onMessage(T message, String channel) {

        // 解析消息内容
        if (!(message instanceof RedisWebSocketMsg)) {
            log.error("接收到{}的消息{}, 不属于WebSocket消息", channel, message.getClass().getName());
            return;
        }

        RedisWebSocketMsg msg = (RedisWebSocketMsg) message;
        // One text frame is built once and reused for every recipient session.
        TextMessage textMessage = new TextMessage(msg.getMsg());

        for (String account : msg.getAccount()) {
            List<WebSocketSession> sessionList = WebSocketSessionManager.getSession(account);
            for (WebSocketSession session : sessionList) {
                if (!session.isOpen()) {
                    WebSocketSessionManager.removeSession(session);
                } else {
                    try {
                        session.sendMessage(textMessage);
                    } catch (IOException e) {
                        // A failed send is only logged, so the remaining sessions and accounts
                        // still get the message.
                        log.error("发送消息[{}]异常：", msg, e);
                    }
                }
            }
        }
    }
}
