/*
 * Delivers a message to the WebSocket sessions of each named user, and falls back to the optional
 * publisher when a user has no usable session. Both sendMsg overloads convert the payload once,
 * look up each user's session list through WebSocketSessionManager and hand it to executeSendMsg.
 * If the list is empty, or if every session is closed or fails to send, the raw payload goes to
 * msgPublishable instead. Each send locks on the session object, the same lock the handler
 * delegate uses, so writes from different threads cannot interleave on one session.
 */
package com.dradanex.boot.websocket;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.websocket.handler.WebSocketMsgPublishable;
import com.dradanex.boot.websocket.support.WebSocketSessionManager;
import com.dradanex.boot.websocket.util.WebSocketUtil;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * CloudtWebSocketTemplate
 *
 * websocket模板类
 *
 */
public class CloudtWebSocketTemplate {

    private static final Logger log = LoggerFactory.getLogger(CloudtWebSocketTemplate.class);

    /**
     * Optional; when it is null, a message for a user with no working session is simply dropped.
     */
    private final WebSocketMsgPublishable msgPublishable;

    public CloudtWebSocketTemplate(WebSocketMsgPublishable msgPublishable) {
        this.msgPublishable = msgPublishable;
    }

    /**
     * 发送消息
     *
     * @param usernames username
     * @param message   message
     * @param <T>       类型
     */
    public <T extends Serializable> void sendMsg(@NotNull ApiResult<T> message, String... usernames) {
        // Converted once before the loop, so every user receives the same TextMessage instance.
        TextMessage msg = WebSocketUtil.convertTextMessage(message);
        for (String username : usernames) {
            List<WebSocketSession> session = WebSocketSessionManager.getSession(username);
            if (CollUtil.isNotEmpty(session)) {
                executeSendMsg(msg, username, session);
            } else if (msgPublishable != null) {
                // Reached when no session is registered for the user; the converted string payload
                // is published, not the ApiResult object.
                msgPublishable.publish(msg.getPayload(), username);
            }
        }
    }


    /**
     * 发送消息
     *
     * @param usernames username
     * @param message   message
     * @param <T>       类型
     */
    public <T extends Serializable> void sendMsg(@NotNull byte[] message, String... usernames) {
        BinaryMessage msg = WebSocketUtil.convertBinaryMessage(message);
        for (String username : usernames) {
            List<WebSocketSession> session = WebSocketSessionManager.getSession(username);
            if (CollUtil.isNotEmpty(session)) {
                executeSendMsg(msg, username, session);
            } else if (msgPublishable != null) {
                // Publishes the caller's original byte array rather than the wrapped
                // BinaryMessage.
                msgPublishable.publish(message, username);
            }
        }
    }

    private void executeSendMsg(WebSocketMessage<?> msg, String username, List<WebSocketSession> sessions) {
        // Becomes true once any one session accepts the message; an IOException on one session is
        // logged and does not stop the remaining sessions.
        boolean sent = false;
        for (WebSocketSession session : sessions) {
            if (session.isOpen()) {
                try {
                    // Holding the session's monitor keeps this send from interleaving with the
                    // delegate's replies, which lock on the same object.
                    synchronized (session) {
                        session.sendMessage(msg);
                    }
                    sent = true;
                } catch (IOException e) {
                    log.error("发送消息[{}]异常：", msg, e);
                }
            } else {
                // A closed session is pruned from the manager as soon as it is found and does not
                // count as a successful send.
                WebSocketSessionManager.removeSession(session);
            }
        }
        // 所有链接均无法发送时，重发至其他服务
        if (!sent && msgPublishable != null) {
            if (msg instanceof TextMessage) {
                msgPublishable.publish(((TextMessage) msg).getPayload(), username);
            } else if (msg instanceof BinaryMessage) {
                // Unwraps the buffer back to bytes so the publisher receives the same form as on
                // the direct binary sendMsg path.
                msgPublishable.publish(((BinaryMessage) msg).getPayload().array(), username);
            }
        }

    }

}
