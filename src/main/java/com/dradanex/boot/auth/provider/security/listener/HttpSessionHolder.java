package com.dradanex.boot.auth.provider.security.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 会话的持有者：按会话ID查找会话（如注销时按请求头X-Auth-SID使会话失效）
 */
public class HttpSessionHolder implements HttpSessionListener {

    private static final Map<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    /**
     * 按会话ID获取会话
     *
     * @param sessionId 会话ID
     * @return 会话，不存在时为null
     */
    public static HttpSession getSession(String sessionId) {
        return sessionId == null ? null : SESSIONS.get(sessionId);
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        SESSIONS.put(se.getSession().getId(), se.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        SESSIONS.remove(se.getSession().getId());
    }
}
