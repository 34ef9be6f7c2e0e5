/*
 * Handles OAuth2 authentication failures. It stamps each failure with an error number, logs the
 * exception with the request parameters and headers, and writes a 401 response. The response wraps
 * the exception message and the same error number in a failed ApiResult.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.client.config.security.handler.AbstractHandler;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * OAuth2认证失败处理类
 */
public class OAuth2AuthenticationFailHandler extends AbstractHandler implements AuthenticationFailureHandler {
    private static final Logger log = LogManager.getLogger(OAuth2AuthenticationFailHandler.class);

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                        HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        // The error number is the local time to the millisecond, 17 digits long. It appears in
        // both the log line and the response body so the two can be matched. Two failures in the
        // same millisecond get the same number.
        String errorNo = FORMATTER.format(LocalDateTime.now());
        log.error("OAuth2认证异常【错误号：" + errorNo + "】：", exception);
        super.printParameters(request);
        super.printHeaders(request);

        // This may be null. It is passed through as-is as the detail of the failure result.
        String msg = exception.getMessage();
        ApiResult<Object> result = ApiResult.fail(ApiCode.UNAUTHORIZED, errorNo, msg, null, "认证失败");
        super.writeResponse(response, result, HttpStatus.UNAUTHORIZED);
    }
}
