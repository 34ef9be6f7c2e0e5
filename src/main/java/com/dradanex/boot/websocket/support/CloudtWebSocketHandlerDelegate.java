/*
 * Adapts a CloudtWebSocketHandler to Spring's AbstractWebSocketHandler. It registers sessions on
 * connect, parses incoming frames and handles AUTH messages itself, passes everything else to the
 * wrapped handler, then writes the handler's ApiResult back as a text frame. A text frame is
 * parsed as a JSON map and must carry a string type field; it is then tried as an authentication
 * request and otherwise converted to the handler's parameter type. A binary frame is wrapped in a
 * BinaryParameter. Each delegated call runs with the session's user in the security context and a
 * fresh executor context, and both are cleared afterwards. Sessions leave WebSocketSessionManager
 * on transport error and on close.
 */
package com.dradanex.boot.websocket.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.CommonAuthenticationToken;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.boot.websocket.CloudtWebSocketHandler;
import com.dradanex.boot.websocket.common.MsgType;
import com.dradanex.boot.websocket.common.WebSocketConstants;
import com.dradanex.boot.websocket.model.BaseParameterType;
import com.dradanex.boot.websocket.model.BinaryParameter;
import com.dradanex.boot.websocket.util.WebSocketUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * CloudtWebSocketHandlerDelegate WebSocket 处理器代理类
 *
 * @param <T> WebSocketMessage的类型
 */
public class CloudtWebSocketHandlerDelegate<T extends BaseParameterType, R extends Serializable> extends AbstractWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(CloudtWebSocketHandlerDelegate.class);

    private final CloudtWebSocketHandler<T, R> delegate;

    private final UserDetailProvider userDetailProvider;

    /**
     * This is the target type for converting text payloads, read from the delegate once at
     * construction.
     */
    private final Class<T> parameterType;

    private final ObjectMapper objectMapper = ObjectMapperFactory.instance();

    /**
     * 构造器
     *
     * @param delegate 被代理的处理器
     */
    public CloudtWebSocketHandlerDelegate(CloudtWebSocketHandler<T, R> delegate,
                                          UserDetailProvider userDetailProvider) {
        this.delegate = delegate;
        this.userDetailProvider = userDetailProvider;
        this.parameterType = delegate.parameterType();
        // Construction fails with an exception if the delegate reports no parameter type, because
        // text messages could not be converted without one.
        Assert.notNull(this.parameterType, () -> "获取" + delegate.getClass().getName() + "参数类型失败");
    }

    @Override
    public void afterConnectionEstablished(@NonNull WebSocketSession session) throws Exception {
        super.afterConnectionEstablished(session);
        // If a user detail is already in the session attributes, the session is registered as
        // authenticated at connect. Otherwise it is registered without a user and can authenticate
        // later with an AUTH message.
        if (session.getAttributes().containsKey(WebSocketConstants.ATTRIBUTE_USER_DETAIL)) {
            WebSocketSessionManager.addAuthSession(session, (GeneralUserDetails) session.getAttributes().get(WebSocketConstants.ATTRIBUTE_USER_DETAIL));
        } else {
            WebSocketSessionManager.addSession(session);
        }
    }

    @Override
    protected void handleTextMessage(@NonNull WebSocketSession session, @NonNull TextMessage message) throws Exception {
        String msg = message.getPayload();
        // Unlike the other rejections below, a blank payload is dropped without any reply to the
        // client.
        if (CharSequenceUtil.isBlank(msg)) {
            log.info("消息为空，忽略！");
            return;
        }
        log.debug("WebSocket TextMessage:{}", msg);

        Map<String, Object> payload = null;
        try {
            // JSON that is not an object, such as an array or a bare string, fails here and gets a
            // format-error reply.
            payload = objectMapper.readValue(message.getPayload(), new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.info("解析消息异常：", e);
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "消息格式不正确", null));
            return;
        }

        Object payloadType = payload.get(WebSocketConstants.PAYLOAD_TYPE);
        // The pattern match requires type to be present and a String; a missing value or a number
        // is rejected.
        if (!(payloadType instanceof String type)) {
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "缺少字符串参数type", null));
            return;
        }

        // 认证请求
        boolean dealed = attemptAuth(session, type, payload);
        // attemptAuth returns true for every AUTH message, whether or not authentication succeeds,
        // so AUTH messages never reach the delegate.
        if (dealed) {
            return;
        }

        T parameter;
        try {
            // The whole map is converted, including the type field, and any conversion failure
            // gets the same format-error reply as a parse failure.
            parameter = objectMapper.convertValue(payload, parameterType);
        } catch (Exception e) {
            log.error("转换消息异常：", e);
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "消息格式不正确", null));
            return;
        }

        // parameter is assigned exactly once, which lets the lambda capture it.
        handleByDelegate(session, delegate -> delegate.handle(parameter));
    }

    @Override
    protected void handleBinaryMessage(@NonNull WebSocketSession session, @NonNull BinaryMessage message) throws Exception {
        byte[] payload = message.getPayload().array();
        // An empty binary frame is answered with a text error reply, not a binary one.
        if (payload.length == 0) {
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "消息内容为空", null));
            return;
        }
        log.debug("WebSocket BinaryMessage:{}", message);
        BinaryParameter parameter = new BinaryParameter(payload);
        handleByDelegate(session, delegate -> delegate.handleBinary(parameter));
    }

    @Override
    public void handleTransportError(@NonNull WebSocketSession session, @NonNull Throwable exception) throws Exception {
        log.error("WebSocket 通讯异常：", exception);
        // The session is removed on a transport error as well as on close, so a failing connection
        // stops receiving template sends.
        WebSocketSessionManager.removeSession(session);
        super.handleTransportError(session, exception);
    }

    @Override
    public void afterConnectionClosed(@NonNull WebSocketSession session, @NonNull CloseStatus status) throws Exception {
        super.afterConnectionClosed(session, status);
        WebSocketSessionManager.removeSession(session);
    }

    private void handleByDelegate(WebSocketSession session, Function<CloudtWebSocketHandler<T, R>, ApiResult<R>> handle) throws IOException {
        // Returns the user bound at connect or by an AUTH message. For a session that never
        // authenticated it is null, and the call runs without setting authentication here.
        GeneralUserDetails userDetail = WebSocketSessionManager.obtainAuthUser(session);
        if (userDetail != null) {
            // Wraps the current authentication and the session user in a CommonAuthenticationToken
            // for the duration of the delegated call.
            SecurityContextHolder.getContext().setAuthentication(new CommonAuthenticationToken(SecurityContextHolder.getContext().getAuthentication(),
                    userDetail, Collections.emptyList()));
        }
        ExecutorContextHolder.create(ExecutorContextHolder.Source.WEB_SOCKET, null, false);
        ApiResult<R> apiResult = null;
        try {
            // Any Throwable from the delegate, including Errors, becomes a failed ApiResult
            // carrying the exception message, so the client still gets a reply.
            apiResult = handle.apply(delegate);
        } catch (Throwable e) {
            log.error("处理消息异常：", e);
            apiResult = ApiResult.fail("消息处理异常：" + e.getMessage());
        } finally {
            // The security context is cleared only when it was set above. ExecutorContextHolder is
            // cleared in every case, because create runs unconditionally.
            if (userDetail != null) {
                SecurityContextHolder.clearContext();
            }
            ExecutorContextHolder.clear();
        }
        // A null result from the delegate means no reply is sent.
        if (apiResult != null) {
            sendMessage(session, WebSocketUtil.convertTextMessage(apiResult));
        }
    }

    private boolean attemptAuth(WebSocketSession session, String type, Map<String, Object> payload) throws IOException {
        if (!MsgType.AUTH.name().equals(type)) {
            return false;
        }
        Object accessToken = payload.get(WebSocketConstants.PAYLOAD_TOKEN);
        // A missing, non-string or blank accessToken is rejected with an error reply, and the
        // message still counts as handled.
        if (!(accessToken instanceof String) || CharSequenceUtil.isBlank(accessToken.toString())) {
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "认证失败，缺少参数accessToken", null));
            return true;
        }
        String token = accessToken.toString();
        GeneralUserDetails user = userDetailProvider.getByToken(token);
        log.debug("WebSocket Authorized User：{}", user == null ? null : user.getUsername());
        // A null user from getByToken is reported to the client as an expired login.
        if (user == null) {
            sendMessage(session, WebSocketUtil.convertTextMessage(false, "认证已过期，请重新登录", null));
            return true;
        }
        // Binding the user to the session makes later messages on it run as this user in
        // handleByDelegate.
        WebSocketSessionManager.addAuthSession(session, user);
        sendMessage(session, WebSocketUtil.convertTextMessage(true, "认证成功", null));
        return true;
    }

    private static void sendMessage(WebSocketSession session, TextMessage message) throws IOException {
        // 与CloudtWebSocketTemplate等其它线程的发送互斥
        synchronized (session) {
            // Every reply from this class goes out here as a text frame, and an IOException
            // propagates to the Spring callback that invoked the handler.
            session.sendMessage(message);
        }
    }
}
