/*
 * Authenticates WebSocket handshakes using a token from the request headers. beforeHandshake gets
 * the token from obtainToken and resolves it to user details through the injected provider. It
 * then stores the user in the handshake attributes under WebSocketConstants.ATTRIBUTE_USER_DETAIL,
 * and Spring carries those attributes into the WebSocketSession. A request with no token is
 * allowed through unauthenticated, but a token that resolves to no user rejects the handshake.
 */
package com.dradanex.boot.websocket.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.websocket.common.WebSocketConstants;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class AuthHandshakeInterceptor implements HandshakeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthHandshakeInterceptor.class);

    private final UserDetailProvider userDetailProvider;

    public AuthHandshakeInterceptor(UserDetailProvider userDetailProvider) {
        this.userDetailProvider = userDetailProvider;
    }

    @Override
    public boolean beforeHandshake(@NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response,
                                   @NonNull WebSocketHandler wsHandler, @NonNull Map<String, Object> attributes) throws Exception {
        // Returning false below aborts the handshake. Returning true without putting a user
        // attribute leaves the connection anonymous, so later handlers must cope with a missing
        // user.
        String token = obtainToken(request);
        // header中有token才认证
        if (StringUtils.hasText(token)) {
            GeneralUserDetails user = userDetailProvider.getByToken(token);
            log.info("WebSocket authenticated user：{}", user == null ? null : user.getUsername());
            if (user != null) {
                attributes.put(WebSocketConstants.ATTRIBUTE_USER_DETAIL, user);
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void afterHandshake(@NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response,
                               @NonNull WebSocketHandler wsHandler, Exception exception) {

    }

    /**
     * Takes the first Authorization value, or the first Access-Token value when that one is absent
     * or blank. It then strips a leading "Bearer " in any letter case, so both "Bearer abc" and
     * "bearer abc" give "abc".
     */
    private String obtainToken(ServerHttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        List<String> authorization = headers.get(HttpHeaders.AUTHORIZATION);
        String token = CollUtil.isEmpty(authorization) ? null : authorization.get(0);
        if (CharSequenceUtil.isBlank(token)) {
            authorization = headers.get("Access-Token");
            token = CollUtil.isEmpty(authorization) ? null : authorization.get(0);
        }
        return CharSequenceUtil.removePrefixIgnoreCase(token, "Bearer ");
    }
}
