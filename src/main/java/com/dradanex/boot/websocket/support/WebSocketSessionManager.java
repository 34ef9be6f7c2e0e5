/*
 * Keeps a process-wide static registry of WebSocket sessions in two concurrent maps. SESSION_ALL
 * maps each registered session id to a wrapper holding its user or tenant and its creation time.
 * USER_SESSION_ALL groups the sessions of authenticated users by username. The package-level add
 * methods register sessions, and registering a session id again replaces its wrapper and its
 * username listing. removeSession drops a session from both maps and closes it, while the public
 * queries count sessions, list online users and build SessionUser snapshots.
 */
package com.dradanex.boot.websocket.support;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.web.socket.WebSocketSession;

public class WebSocketSessionManager {

    /**
     * Each per-username list is a CopyOnWriteArrayList, so readers iterate a snapshot while adds
     * and removals run concurrently. A username key stays in the map with an empty list after all
     * its sessions are removed.
     */
    private static final ConcurrentHashMap<String, List<WebSocketSession>> USER_SESSION_ALL = new ConcurrentHashMap<>();

    /**
     * Holds unauthenticated and tenant-only sessions as well, so countSession counts every
     * registered session and not just those with a user.
     */
    private static final ConcurrentHashMap<String, WebSocketSessionWrapper> SESSION_ALL = new ConcurrentHashMap<>();

    /**
     * 根据用户名称获取session
     *
     * @param username 用户的名称
     * @return java.util.List<org.springframework.web.socket.WebSocketSession>
     */
    public static List<WebSocketSession> getSession(@NotBlank String username) {
        // Returns the registry's own list for the user, or an immutable empty list when the
        // username has never had an authenticated session.
        return USER_SESSION_ALL.getOrDefault(username, Collections.emptyList());
    }

    public static int countSession() {
        return SESSION_ALL.size();
    }

    public static List<String> onlineUsers() {
        Enumeration<String> usernameEnumeration = USER_SESSION_ALL.keys();
        List<String> usernameList = new ArrayList<>();
        while(usernameEnumeration.hasMoreElements()) {
            String username = usernameEnumeration.nextElement();
            // Keys are never removed when sessions close, so a username whose list has been
            // emptied must be filtered out here.
            if (!getSession(username).isEmpty()) {
                usernameList.add(username);
            }
        }
        return usernameList;
    }

    /**
     * Lists only sessions still present in SESSION_ALL. The username and userId come from the
     * wrapper's user, and the tenant code comes from the user's tenant when set, otherwise from
     * the wrapper's own tenant.
     */
    public static List<SessionUser> sessionOfUser(@NotBlank String username) {
        return USER_SESSION_ALL.getOrDefault(username, Collections.emptyList()).stream()
                .filter(t -> SESSION_ALL.containsKey(t.getId()))
                .map(t -> {
                    WebSocketSessionWrapper session = SESSION_ALL.get(t.getId());
                    SessionUser sessionUser = new SessionUser();
                    sessionUser.setUsername(session.currentUser.getUsername());
                    sessionUser.setUserId(session.currentUser.getUserId());

                    sessionUser.setCreateTime(session.createTime);
                    sessionUser.setSessionId(t.getId());
                    if (session.getTenantDTO() != null) {
                        sessionUser.setTenantCode(session.getTenantDTO().getTenantCode());
                    }
                    return sessionUser;
                })
                .collect(Collectors.toList());
    }

    /**
     * 添加用户session信息（未认证）
     *
     * @param session {@link WebSocketSession}
     */
    static void addSession(@NotNull WebSocketSession session) {
        addAuthSession(session, null);
    }

    /**
     * 添加已认证的session
     *
     * @param session     {@link WebSocketSession}
     * @param userDetails {@link GeneralUserDetails}
     */
    static void addAuthSession(@NotNull WebSocketSession session, GeneralUserDetails userDetails) {
        // put returns the wrapper previously stored for this session id. If that wrapper had a
        // user, the session is first taken out of that user's list, so authenticating again as a
        // different user moves it rather than listing it under both names.
        WebSocketSessionWrapper previous = SESSION_ALL.put(session.getId(), new WebSocketSessionWrapper(session, userDetails));
        if (previous != null && previous.getCurrentUser() != null) {
            List<WebSocketSession> previousSessions = USER_SESSION_ALL.get(previous.getCurrentUser().getUsername());
            if (previousSessions != null) {
                previousSessions.removeIf(s -> s.getId().equals(session.getId()));
            }
        }
        if (userDetails != null) {
            // 同一会话再次认证时替换，不重复加入
            List<WebSocketSession> sessions = USER_SESSION_ALL.computeIfAbsent(userDetails.getUsername(), t -> new CopyOnWriteArrayList<>());
            sessions.removeIf(s -> s.getId().equals(session.getId()));
            sessions.add(session);
        }
    }

    /**
     * The new wrapper carries only the tenant, so obtainAuthUser returns null for this session
     * afterwards.
     */
    static void addTenantSession(@NotNull WebSocketSession session, SysTenantDTO tenantDTO) {
        SESSION_ALL.put(session.getId(), new WebSocketSessionWrapper(session, tenantDTO));
    }

    /**
     * Null means the session was never registered, has been removed, or was registered without a
     * user.
     */
    static GeneralUserDetails obtainAuthUser(@NotNull WebSocketSession session) {
        WebSocketSessionWrapper wrapperSession = SESSION_ALL.get(session.getId());
        return wrapperSession == null ? null : wrapperSession.getCurrentUser();
    }

    public static void removeSession(@NotNull WebSocketSession session) {
        // An id missing from SESSION_ALL returns early without closing the session, so calls after
        // the first do nothing.
        WebSocketSessionWrapper sessionWrapper = SESSION_ALL.get(session.getId());
        if (sessionWrapper == null) {
            return;
        }
        SESSION_ALL.remove(session.getId());
        if (sessionWrapper.getCurrentUser() != null) {
            List<WebSocketSession> sessions = USER_SESSION_ALL.get(sessionWrapper.getCurrentUser().getUsername());
            sessions.removeIf(webSocketSession -> Objects.equals(session.getId(), webSocketSession.getId()));
        }
        // Any exception from close is discarded; both maps have already been updated by this
        // point.
        try {
            session.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * One session's registration, fixed once built. createTime is taken in the constructor, so
     * registering the same session again resets it.
     */
    static class WebSocketSessionWrapper {
        private final WebSocketSession webSocketSession;

        private final GeneralUserDetails currentUser;

        private final SysTenantDTO tenantDTO;

        private final LocalDateTime createTime;

        public WebSocketSessionWrapper(@NotNull WebSocketSession webSocketSession) {
            this.webSocketSession = webSocketSession;
            this.currentUser = null;
            this.tenantDTO = null;
            this.createTime = LocalDateTime.now();
        }

        public WebSocketSessionWrapper(@NotNull WebSocketSession webSocketSession, GeneralUserDetails currentUser) {
            this.webSocketSession = webSocketSession;
            this.currentUser = currentUser;
            this.tenantDTO = null;
            this.createTime = LocalDateTime.now();
        }

        public WebSocketSessionWrapper(WebSocketSession webSocketSession, SysTenantDTO tenantDTO) {
            this.webSocketSession = webSocketSession;
            this.currentUser = null;
            this.tenantDTO = tenantDTO;
            this.createTime = LocalDateTime.now();
        }

        public WebSocketSession getWebSocketSession() {
            return webSocketSession;
        }

        public GeneralUserDetails getCurrentUser() {
            return currentUser;
        }

        /**
         * Prefers the authenticated user's tenant. The stored tenantDTO is used only when there is
         * no user or the user has no tenant.
         */
        public SysTenantDTO getTenantDTO() {
            if (currentUser != null && currentUser.getTenant() != null) {
                return currentUser.getTenant();
            }
            return tenantDTO;
        }

        public LocalDateTime getCreateTime() {
            return createTime;
        }
    }

    /**
     * Serializable snapshot of one user session, built field by field in sessionOfUser.
     */
    public static class SessionUser implements Serializable {
        private static final long serialVersionUID = -1969237509857337862L;

        private String username;
        private Long userId;
        private String tenantCode;
        private LocalDateTime createTime;
        private String sessionId;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public LocalDateTime getCreateTime() {
            return createTime;
        }

        public void setCreateTime(LocalDateTime createTime) {
            this.createTime = createTime;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getTenantCode() {
            return tenantCode;
        }

        public void setTenantCode(String tenantCode) {
            this.tenantCode = tenantCode;
        }
    }

}
