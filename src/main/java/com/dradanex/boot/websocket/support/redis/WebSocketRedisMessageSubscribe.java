/*
 * Relays messages received on one Redis channel to the local WebSocket sessions of the accounts
 * named in each message. Each payload becomes a single text or binary WebSocket message. That
 * message is then sent to every open session registered for each account, and closed sessions
 * found along the way are removed from the session manager.
 */
package com.dradanex.boot.websocket.support.redis;

import cn.hutool.core.codec.Base64;

import com.dradanex.boot.redis.common.RedisMessageSubscribe;
import com.dradanex.boot.websocket.support.WebSocketSessionManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketRedisMessageSubscribe implements RedisMessageSubscribe {
    private final static Logger log = LoggerFactory.getLogger(WebSocketRedisMessageSubscribe.class);

    @Override
    public String[] channel() {
        // Messages reach this handler only through this one channel name.
        return new String[]{"cloudt_websocket"};
    }

    @Override
    public <T extends Serializable> void onMessage(T message, String channel) {
        //noinspection PatternVariableCanBeUsed
        if (!(message instanceof RedisWebSocketMsg)) {
            // Payloads of any other type are logged and dropped, so nothing is sent.
            log.error("接收到{}的消息{}, 不属于WebSocket消息", channel, message.getClass().getName());
            return;
        }

        RedisWebSocketMsg msg = (RedisWebSocketMsg)message;
        // text payload takes precedence, otherwise the Base64 binary payload is sent
        WebSocketMessage webSocketMessage;
        if (StringUtils.hasText(msg.getMsg())) {
            webSocketMessage = new TextMessage(msg.getMsg());
        } else {
            // Blank or whitespace-only text also lands here, so a message with blank text is sent
            // as the decoded binary payload.
            webSocketMessage = new BinaryMessage(Base64.decode(msg.getBinaryBase64()));
        }

        for (String account : msg.getAccount()) {
            List<WebSocketSession> sessionList = WebSocketSessionManager.getSession(account);
            for (WebSocketSession session : sessionList) {
                if (!session.isOpen()) {
                    WebSocketSessionManager.removeSession(session);
                } else {
                    try {
                        // Locking on the session keeps sends to the same session from overlapping
                        // when several threads deliver to it at once.
                        synchronized (session) {
                            session.sendMessage(webSocketMessage);
                        }
                    } catch (IOException ex) {
                        // A failed send is only logged, and delivery continues with the remaining
                        // sessions and accounts.
                        log.error("发送消息[{}]异常：", msg, ex);
                    }
                }
            }
        }
    }
}
