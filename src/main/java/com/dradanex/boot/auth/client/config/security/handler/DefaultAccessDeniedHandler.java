/*
 * Handles Spring Security access-denied events: logs the exception and answers with HTTP 403 and a
 * failed ApiResult carrying NOT_PERMISSION, written by the writeResponse helper inherited from
 * AbstractHandler.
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
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

public class DefaultAccessDeniedHandler extends AbstractHandler implements AccessDeniedHandler {
    private static final Logger log = LogManager.getLogger(DefaultAccessDeniedHandler.class);


    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Logged at error level with the exception itself, so its stack trace is recorded.
        log.error("无权限：", accessDeniedException);
        ApiResult<Object> result = ApiResult.fail(ApiCode.NOT_PERMISSION);
        // There is no redirect branch here, unlike the entry point, so every denial gets the 403
        // body.
        this.writeResponse(response, result, HttpStatus.FORBIDDEN);
    }
}
