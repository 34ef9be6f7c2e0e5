package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.provider.security.handler.LogoutRedirectHandler;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 认证服务注销后的重定向：请求带有client_id时，重定向到客户端配置的注销地址（客户端设置logoutUrl，否则为其第一个回调地址）；
 * 同时清除注销前未完成的授权
 */
public class OAuth2ServerLogoutRedirectHandler implements LogoutRedirectHandler {

    private final RegisteredClientRepository clientRepository;
    private final AuthorizationProperties authorizationProperties;
    private final OAuth2AuthorizationService authorizationService;
    private RequestCache requestCache;
    private UniqueRequestResolver uniqueRequestResolver;

    public OAuth2ServerLogoutRedirectHandler(RegisteredClientRepository clientRepository,
                                             AuthorizationProperties authorizationProperties,
                                             OAuth2AuthorizationService authorizationService) {
        this.clientRepository = clientRepository;
        this.authorizationProperties = authorizationProperties;
        this.authorizationService = authorizationService;
    }

    @Override
    public String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response) {
        // 清除未完成的授权
        if (uniqueRequestResolver != null) {
            String reqId = uniqueRequestResolver.analyze(request);
            if (StringUtils.hasText(reqId)) {
                OAuth2Authorization authorization = authorizationService.findByToken(reqId, new OAuth2TokenType(OAuth2ParameterNames.STATE));
                if (authorization != null) {
                    authorizationService.remove(authorization);
                }
            }
        }
        if (requestCache != null) {
            requestCache.removeRequest(request, response);
        }

        String clientId = request.getParameter(OAuth2ParameterNames.CLIENT_ID);
        if (!StringUtils.hasText(clientId)) {
            return null;
        }
        RegisteredClient client = clientRepository.findByClientId(clientId);
        if (client == null) {
            return null;
        }
        String logoutUrl = client.getClientSettings().getSetting("logoutUrl");
        if (StringUtils.hasText(logoutUrl)) {
            return logoutUrl;
        }
        return CollectionUtils.isEmpty(client.getRedirectUris()) ? authorizationProperties.getLoginPage()
                : client.getRedirectUris().iterator().next();
    }

    public void setRequestCache(RequestCache requestCache) {
        this.requestCache = requestCache;
    }

    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }
}
