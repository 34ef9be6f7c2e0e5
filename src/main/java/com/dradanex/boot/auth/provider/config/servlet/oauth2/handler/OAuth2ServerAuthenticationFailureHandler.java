package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.util.StringUtils;

/**
 * 登录失败的处理：回调认证失败，返回JSON（401）
 */
public class OAuth2ServerAuthenticationFailureHandler extends AbstractOAuth2ServerHandler implements AuthenticationFailureHandler {
    private static final Logger log = LogManager.getLogger(OAuth2ServerAuthenticationFailureHandler.class);

    private final AuthenticationCallable authenticationCallable;
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;

    public OAuth2ServerAuthenticationFailureHandler(AuthenticationCallable authenticationCallable,
                                                    OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache) {
        this.authenticationCallable = authenticationCallable;
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        log.info("登录失败：{}", exception.getMessage());
        Authentication original = (Authentication) request.getAttribute("cloudtAuthenticationOriginal");
        if (authenticationCallable != null) {
            authenticationCallable.onLoginFailure(request, response, original, exception);
        }
        String msg = StringUtils.hasText(exception.getMessage()) ? exception.getMessage() : "认证失败";
        writeResponse(response, ApiResult.fail(ApiCode.UNAUTHORIZED, msg), HttpStatus.UNAUTHORIZED);
    }
}
