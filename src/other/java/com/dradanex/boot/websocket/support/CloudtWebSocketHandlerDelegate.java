/*
 * Adapts a CloudtWebSocketHandler to Spring's WebSocket handler API. Text frames are parsed as
 * JSON and must carry a string type field. An AUTH message goes to token authentication; any other
 * message is converted into the handler's parameter class and passed to the handler. Authenticated
 * users are tracked per session in WebSocketSessionManager, either from a session attribute on
 * connect or after a successful AUTH. The user sits in the security context only for the handler
 * call. Binary frames close the session, and closing or transport errors drop the session from the
 * manager.
 */
package com.dradanex.boot.websocket.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.CommonAuthenticationToken;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.boot.websocket.CloudtWebSocketHandler;
import com.dradanex.boot.websocket.common.MsgType;
import com.dradanex.boot.websocket.common.WebSocketConstants;
import com.dradanex.boot.websocket.model.BaseParameterType;
import com.dradanex.boot.websocket.util.WebSocketUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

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

public class CloudtWebSocketHandlerDelegate<T extends BaseParameterType, R extends Serializable> extends AbstractWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(CloudtWebSocketHandlerDelegate.class);

    private final CloudtWebSocketHandler<T,R> delegate;

    private final UserDetailProvider userDetailProvider;
    /**
     * Resolved once at construction; the assert below rejects null, so conversion never receives a
     * null class.
     */
    private final Class<T> parameterType;
    private final ObjectMapper objectMapper = ObjectMapperFactory.instance();

    public CloudtWebSocketHandlerDelegate(CloudtWebSocketHandler<T,R> delegate, UserDetailProvider userDetailProvider) {
        this.delegate = delegate;
        this.userDetailProvider = userDetailProvider;
        this.parameterType = delegate.parameterType();
        Assert.notNull(parameterType, () -> "获取" + delegate.getClass().getName() + "参数类型失败");
    }

    @Override
    public void afterConnectionEstablished(@NonNull WebSocketSession session) throws Exception {
        super.afterConnectionEstablished(session);
        // A user already stored in the session attributes marks the session authenticated without
        // any AUTH message.
        if (session.getAttributes().containsKey(WebSocketConstants.ATTRIBUTE_USER_DETAIL)) {
            WebSocketSessionManager.addAuthSession(session,
                    (GeneralUserDetails)session.getAttributes().get(WebSocketConstants.ATTRIBUTE_USER_DETAIL));
        }
    }

    @Override
    protected void handleTextMessage(@NonNull WebSocketSession session, @NonNull TextMessage message) throws Exception {
        String msg = message.getPayload();
        // Blank or whitespace-only payloads are dropped with no reply.
        if (CharSequenceUtil.isBlank(msg)) {
            log.info("消息为空，忽略！");
            return;
        }
        log.debug("WebSocket Msg:{}", msg);
        Map<String, Object> payload = null;
        try {
            // Malformed text, or JSON such as an array that cannot map to an object, throws here;
            // the client gets an error reply and the connection stays open.
            payload = objectMapper.readValue(message.getPayload(), new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.info("解析消息异常：", e);
            session.sendMessage(
                    WebSocketUtil.convertTextMessage(false, "消息格式不正确", null)
            );
            return;
        }
        Object payloadType = payload.get(WebSocketConstants.PAYLOAD_TYPE);
        // A missing or non-string type, such as a number, is rejected with a reply.
        if (!(payloadType instanceof String)) {
            session.sendMessage(WebSocketUtil.convertTextMessage(false, "缺少字符串参数type", null));
            return;
        }
        // 尝试登录
        String type = (String) payloadType;

        // True means the message was an AUTH attempt and has already been answered, whether it
        // succeeded or failed. The delegate handler therefore never receives AUTH messages.
        boolean dealed = attemptAuth(session, type, payload);
        if (dealed) {
            return;
        }

        // 适配转发
        adapterToHandler(session, payload);
    }


    @Override
    protected void handleBinaryMessage(@NonNull WebSocketSession session, @NonNull BinaryMessage message) throws Exception {
        log.warn("暂不支持binary message");
        try {
            // Closes with status 1003; an IOException from closing is swallowed.
            session.close(CloseStatus.NOT_ACCEPTABLE.withReason("Binary messages not supported"));
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public void handleTransportError(@NonNull WebSocketSession session, @NonNull Throwable exception) throws Exception {
        log.error("WebSocket 通讯异常：", exception);
        // The session is removed before the superclass call, so the manager is cleared even if
        // that call throws.
        WebSocketSessionManager.removeSession(session);
        super.handleTransportError(session, exception);
    }

    @Override
    public void afterConnectionClosed(@NonNull WebSocketSession session, @NonNull CloseStatus status) throws Exception {
        super.afterConnectionClosed(session, status);
        WebSocketSessionManager.removeSession(session);
    }

    /**
     * 适配转发
     *
     * @param session   {@link WebSocketSession}
     * @param payload   user define message
     */
    private void adapterToHandler(WebSocketSession session, Map<String, Object> payload) throws IOException {
        T paramter = null;
        try {
            // The whole payload, type field included, is converted, so the parameter class must
            // accept or ignore every key the client sends.
            paramter = objectMapper.convertValue(payload, parameterType);
        } catch (Exception e) {
            log.error("转换消息异常：", e);
            session.sendMessage(WebSocketUtil.convertTextMessage(false, "消息格式不正确", null));
            return;
        }
        // 设置当前user
        GeneralUserDetails userDetail = WebSocketSessionManager.obtainAuthUser(session);
        if (userDetail != null) {
            SecurityContextHolder.getContext().setAuthentication(new CommonAuthenticationToken(
                    SecurityContextHolder.getContext().getAuthentication(),
                    userDetail,
                    Collections.emptyList()
            ));
        }
        // 委托调用
        ApiResult<R> apiResult = null;
        try {
            apiResult = delegate.handle(paramter);
        } catch (Throwable e) {
            log.error("处理消息异常：", e);
            apiResult = ApiResult.fail("消息处理异常：" + e.getMessage());
        } finally {
            // The context is cleared only when it was set here, and it is cleared rather than
            // restored to its earlier value.
            if (userDetail != null) { // 清空当前user
                SecurityContextHolder.clearContext();
            }
        }

        // A null result from the handler means nothing is sent back.
        if (apiResult != null) {
            session.sendMessage(WebSocketUtil.convertTextMessage(apiResult));
        }
    }

    private boolean attemptAuth(WebSocketSession session, String type, Map<String, Object> payload) throws IOException {
        // Matching is case-sensitive against the enum name.
        if (!MsgType.AUTH.name().equals(type)) {
            return false;
        }
        Object accessToken = payload.get(WebSocketConstants.PAYLOAD_TOKEN);
        // A missing, non-string or blank token gets an error reply and still counts as handled.
        if (!(accessToken instanceof String) || CharSequenceUtil.isBlank(accessToken.toString())) {
            session.sendMessage(WebSocketUtil.convertTextMessage(false, "认证失败，缺少参数accessToken", null));
            return true;
        }
        String token = accessToken.toString();
        GeneralUserDetails user = userDetailProvider.getByToken(token);
        log.debug("WebSocket Authorized User：{}", user == null ? null : user.getUsername());
        if (user == null) {
            session.sendMessage(WebSocketUtil.convertTextMessage(false, "认证已过期，请重新登录", null));
            return true;
        }
        // Later messages on this session run with this user in the security context.
        WebSocketSessionManager.addAuthSession(session, user);
        session.sendMessage(WebSocketUtil.convertTextMessage(true, "认证成功", null));
        return true;
    }

}
