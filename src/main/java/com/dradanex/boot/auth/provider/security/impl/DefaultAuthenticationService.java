/*
 * Implements login, logout, current-user and online-device operations. Logout captures the current
 * token and user, invalidates the sessions and clears the security context. It then hands the
 * captured values to the delegate callback, and finally redirects or returns the username. The
 * device methods read a per-user device list from AuthenticationCache, keep only entries whose
 * token still exists there, and expire a device by removing its cached user details.
 */
package com.dradanex.boot.auth.provider.security.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.AuthenticationService;
import com.dradanex.boot.auth.provider.common.param.UserLoginDeviceDTO;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.security.handler.LogoutRedirectHandler;
import com.dradanex.boot.auth.provider.security.listener.HttpSessionHolder;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.util.ArrayUtil;
import com.dradanex.boot.util.StrUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * 授权认证服务实现类
 */
public class DefaultAuthenticationService implements AuthenticationService {

    private final static Logger log = LogManager.getLogger(DefaultAuthenticationService.class);

    public static final String DEFAULT_SESSION_ID = "JSESSIONID";

    private final DelegateAuthenticationCallable authenticationCallable;

    private final LogoutRedirectHandler logoutRedirectHandler;

    private final AuthenticationCache authenticationCache;

    /**
     * <p>
     * 构造函数
     * </p>
     */
    public DefaultAuthenticationService(DelegateAuthenticationCallable authenticationCallable,
                                        LogoutRedirectHandler logoutRedirectHandler,
                                        InternalAuthenticationGranter internalAuthenticationGranter,
                                        AuthenticationCache authenticationCache) {
        this.authenticationCallable = authenticationCallable;
        this.logoutRedirectHandler = logoutRedirectHandler;
        this.authenticationCache = authenticationCache;
    }

    @Override
    public ApiResult<OAuthToken> attempt(HttpServletRequest request,
                                             HttpServletResponse response) {
        // The remember-me value only feeds the log line; the method returns the same failure
        // whether or not the cookie is present.
        Cookie[] cookies = request.getCookies();
        String cookieValue = null;
        if (ArrayUtil.isNotEmpty(cookies)) {
            for (Cookie cookie : cookies) {
                if ("remember-me".equals(cookie.getName())) {
                    cookieValue = cookie.getValue();
                    break;
                }
            }
        }
        log.info("Cookie：{}", cookieValue == null ? null : "******");
        return ApiResult.fail("请登录");
    }

    @Override
    public ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response) {
        // 获取当前认证信息
        String token = SecurityContextUtil.currentToken();
        // Token and user are read before clearSession, because clearing the context afterwards
        // would lose them.
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // 重定向
        String redirectUrl = request.getParameter("redirectUrl");
        // An explicit redirectUrl parameter wins; otherwise the handler may supply one, and with
        // no handler there is no redirect.
        if (CharSequenceUtil.isBlank(redirectUrl)) {
            redirectUrl = logoutRedirectHandler == null ? null
                    : logoutRedirectHandler.determineUrlToUseForThisRequest(request, response);
        }
        String username = null;
        // The username is reported only when both a token and a user were present.
        if (StringUtils.hasText(token) && user != null) {
            username = user.getUsername();
        }
        // Sessions and context are cleared first, then the callback gets the token and user
        // captured earlier, plus the request so it can still read values such as an SSO ticket.
        clearSession(request, response);
        authenticationCallable.onLogout(request, response, token, user);

        if (StringUtils.hasText(redirectUrl)) {
            try {
                response.sendRedirect(redirectUrl);
                // Returns null instead of a result body because the redirect has already been
                // sent.
                return null;
            } catch (IOException e) {
                log.error(redirectUrl + "重定向异常：", e);
                return ApiResult.fail();
            }
        }
        return ApiResult.ok(username);
    }

    @Override
    public ApiResult<GeneralUserDetails> currentUser() {
        GeneralUserDetails user = SecurityContextUtil.currentUserIfUnauthorizedThrow();
        // The password is blanked so the returned user does not carry it.
        user.getUser().setPassword("");
        return ApiResult.ok(user);
    }

    @Override
    public ApiResult<List<UserLoginDeviceDTO>> userOnlineDevice(Long userId) {
        // Rejected early because the cache key is built from userId.toString().
        if (userId == null){
            return ApiResult.fail("账户ID为空");
        }
        List<UserLoginDeviceDTO> deviceList = queryUserDeviceOnline(userId);
        return ApiResult.ok(deviceList);
    }

    @Override
    public ApiResult<Boolean> expiredUserOnlineDevice(Long userId, String clientId) {
        if (userId == null){
            return ApiResult.fail("账户ID为空");
        }
        List<UserLoginDeviceDTO> deviceList = queryUserDeviceOnline(userId);
        // Having no online device counts as success.
        if (deviceList.isEmpty()){
            return ApiResult.ok(true);
        }
        for (UserLoginDeviceDTO userLoginDeviceDTO : deviceList) {
            //非空时 匹配客户端ID
            if (StrUtil.isBlank(clientId) || clientId.equals(userLoginDeviceDTO.getClientId())){
                authenticationCache.removeUserDetail(userLoginDeviceDTO.getToken());
            }
        }
        return ApiResult.ok(true);
    }

    private List<UserLoginDeviceDTO> queryUserDeviceOnline(Long userId) {
        // The key is the user id plus ":loginDevice", for example 42 gives "42:loginDevice".
        List<UserLoginDeviceDTO> deviceList = (List<UserLoginDeviceDTO>) authenticationCache
                .getAttribute(userId.toString() + ":loginDevice");
        if (CollUtil.isEmpty(deviceList)){
            return Collections.emptyList();
        }
        // Entries whose token no longer exists in the cache are dropped from the result; the
        // stored list itself is left unchanged.
        return deviceList.stream().filter(t -> authenticationCache.exists(t.getToken())).collect(Collectors.toList());
    }

    /**
     * 清空session
     */
    private void clearSession(HttpServletRequest request, HttpServletResponse response){

        HttpSession session = null;
        // 移除session
        String customSessionId = CharSequenceUtil.blankToDefault(request.getParameter("X-Auth-SID"), request.getHeader("X-Auth-SID"));
        if (StringUtils.hasText(customSessionId)) {

            // Looks up a session registered under that custom id and invalidates it, separately
            // from the container's own session below.
            session = HttpSessionHolder.getSession(customSessionId);
            if (session != null) {
                session.invalidate();
            }
        }
        // getSession(false) never creates a new session just to invalidate it.
        session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // The context is captured before clearing so its authentication can also be nulled for
        // anything else still holding that same object.
        SecurityContext context = SecurityContextHolder.getContext();
        SecurityContextHolder.clearContext();
        context.setAuthentication(null);
    }
}
