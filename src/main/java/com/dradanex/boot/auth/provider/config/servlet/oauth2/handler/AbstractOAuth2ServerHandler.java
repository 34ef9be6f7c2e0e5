package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.client.config.security.handler.AbstractHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import java.nio.charset.StandardCharsets;

/**
 * 认证服务处理器的公共方法
 */
public abstract class AbstractOAuth2ServerHandler extends AbstractHandler {

    /**
     * 授权码的响应：重定向到客户端的回调地址，带上授权码与state
     *
     * @param request             请求
     * @param response            响应
     * @param authorizationResult 授权结果
     * @throws IOException 重定向失败
     */
    protected void sendAuthorizationResponse(HttpServletRequest request, HttpServletResponse response,
                                             OAuth2AuthorizationCodeRequestAuthenticationToken authorizationResult) throws IOException {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromUriString(authorizationResult.getRedirectUri())
                .queryParam(OAuth2ParameterNames.CODE, authorizationResult.getAuthorizationCode().getTokenValue());
        if (StringUtils.hasText(authorizationResult.getState())) {
            uriBuilder.queryParam(OAuth2ParameterNames.STATE,
                    UriUtils.encode(authorizationResult.getState(), StandardCharsets.UTF_8));
        }
        // 参数已编码
        super.sendRedirect(request, response, uriBuilder.build(true).toUriString());
    }
}
