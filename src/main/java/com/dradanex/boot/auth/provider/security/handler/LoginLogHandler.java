package com.dradanex.boot.auth.provider.security.handler;

import cn.hutool.extra.servlet.ServletUtil;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.common.LoginMethodEnum;
import com.dradanex.boot.auth.provider.common.LoginParameterNames;
import com.dradanex.boot.auth.sso.common.TicketAuthentication;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.model.bo.LoginLogBO;
import com.dradanex.boot.log.queue.LogEvent;
import com.dradanex.cloudt.common.base.ApiResult;
import com.lmax.disruptor.RingBuffer;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * 登录日志：每次登录（成功或失败）发布一条{@link LoginLogBO}到日志队列
 */
public class LoginLogHandler {

    private final RingBuffer<LogEvent> ringBuffer;
    private final LogProperties logProperties;

    public LoginLogHandler(RingBuffer<LogEvent> ringBuffer, LogProperties logProperties) {
        this.ringBuffer = ringBuffer;
        this.logProperties = logProperties;
    }

    /**
     * 记录登录日志
     *
     * @param request        登录请求
     * @param authentication 登录成功时的认证信息
     * @param exception      登录失败时的异常
     */
    public void loginLog(HttpServletRequest request, Authentication authentication, AuthenticationException exception) {
        LocalDateTime startTime = (LocalDateTime) request.getAttribute("cloudtLoginStartTime");
        Authentication original = authentication != null ? authentication
                : (Authentication) request.getAttribute("cloudtAuthenticationOriginal");

        LoginLogBO logBO = new LoginLogBO();
        logBO.setLoginMethod(original instanceof TicketAuthentication ? LoginMethodEnum.SSO.name() : LoginMethodEnum.INNER.name());
        logBO.setLoginType(request.getParameter(LoginParameterNames.LOGIN_TYPE));
        if (original instanceof AbstractCustomAuthenticationToken) {
            AbstractCustomAuthenticationToken<?> token = (AbstractCustomAuthenticationToken<?>) original;
            logBO.setLoginType(token.loginType().getType());
            logBO.setTerminal(token.getTerminal() == null ? null : token.getTerminal().name());
        }
        if (authentication != null && Boolean.TRUE.equals(logProperties.getLoginLog().getUserDetail())) {
            logBO.setUserDetailObj(authentication.getPrincipal());
        }
        logBO.setToken(obtainToken(request))
                .setThrowable(exception)
                .setRequestTime(startTime == null ? LocalDateTime.now() : startTime)
                .setResponseTime(LocalDateTime.now())
                .setUserAgent(request.getHeader("User-Agent"))
                .setMethod(request.getMethod())
                .setReqContentType(request.getContentType())
                .setUri(request.getRequestURI())
                .setOperation("登录")
                .setReqIp(request.getRemoteAddr())
                .setReqOuterIp(ServletUtil.getClientIP(request))
                .setQueryParams(request.getQueryString())
                .setResultCode(exception == null ? HttpStatus.OK.value() : HttpStatus.UNAUTHORIZED.value())
                .setMsg(exception == null ? "登录成功" : exception.getMessage());

        long sequence = ringBuffer.next();
        try {
            ringBuffer.get(sequence).setLog(logBO);
        } finally {
            ringBuffer.publish(sequence);
        }
    }

    @SuppressWarnings("unchecked")
    private String obtainToken(HttpServletRequest request) {
        Object result = request.getAttribute("cloudtLoginResult");
        if (result instanceof ApiResult && ((ApiResult<?>) result).getData() instanceof OAuthToken) {
            return ((ApiResult<OAuthToken>) result).getData().getAccessToken();
        }
        return null;
    }
}
