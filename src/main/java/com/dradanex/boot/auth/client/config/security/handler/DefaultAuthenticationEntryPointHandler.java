/*
 * Answers requests that need authentication but lack it. When a login page is configured and the
 * inherited supportRedirect accepts the request, the client is redirected there; otherwise a 401
 * response with a failed ApiResult carrying UNAUTHORIZED is written.
 */
package com.dradanex.boot.auth.client.config.security.handler;

import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.StringUtils;

/**
 * 功能描述: 认证处理器
 */
public class DefaultAuthenticationEntryPointHandler extends AbstractHandler implements AuthenticationEntryPoint {
    private static final Logger log = LogManager.getLogger(DefaultAuthenticationEntryPointHandler.class);

    /**
     * May be null or blank; then no request is redirected.
     */
    private final String loginPage;

    public DefaultAuthenticationEntryPointHandler(String loginPage) {
        this.loginPage = loginPage;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        log.info("请求资源[{}]失败[{}]，需要先认证！",request.getRequestURI() , authException.getMessage());
        // hasText is false for null, empty or whitespace-only values, so a loginPage of "  " falls
        // through to the 401 body.
        if (StringUtils.hasText(this.loginPage) && supportRedirect(request)) {
            this.sendRedirect(request, response, loginPage);
            // Stops here so that no body is written after the redirect.
            return;
        }

        ApiResult<Object> result = ApiResult.fail(ApiCode.UNAUTHORIZED);
        this.writeResponse(response, result, HttpStatus.UNAUTHORIZED);
    }

}
