/*
 * Handles unauthenticated requests by answering with a 401 failure result instead of redirecting,
 * so the front end can route the user to its login page. Before replying, commence hands the
 * request to cacheAuthorizeRequest. When the request targets the configured OAuth2 authorization
 * endpoint and a UniqueRequestResolver has been injected, the authorization code request is
 * converted into a token and stored in the shared cache under an id obtained from the resolver.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.time.Duration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeRequestAuthenticationConverter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class OAuth2ServerJsonAuthenticationEntryPointHandler extends AbstractOAuth2ServerHandler implements AuthenticationEntryPoint {
    private static final Logger log = LogManager.getLogger(OAuth2ServerJsonAuthenticationEntryPointHandler.class);
    /**
     * Shared store where pending authorization code requests are kept under resolver-issued ids.
     */
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;
    private final RequestMatcher oauth2AuthorizationEndpointRequestMatcher;
    /**
     * Optional and set only through the setter; while it is null no authorization request is ever
     * cached.
     */
    private UniqueRequestResolver uniqueRequestResolver;

    public OAuth2ServerJsonAuthenticationEntryPointHandler(OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
                                                           String oauth2AuthorizationEndpoint) {
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
        this.oauth2AuthorizationEndpointRequestMatcher = this.buildOAuth2AuthorizationEndpointRequestMatcher(oauth2AuthorizationEndpoint);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {

        log.info("{}未认证，需前端转向登录页", request.getRequestURI());
        // Runs before the response is written, so the resolver gets the response before its body
        // is produced.
        cacheAuthorizeRequest(request, response);

        // 写入响应结果
        writeResponse(response, ApiResult.fail(ApiCode.UNAUTHORIZED, "未认证或身份认证已过期，请重新登录"), HttpStatus.UNAUTHORIZED);
    }

    /**
     * 缓存授权码请求
     */
    private void cacheAuthorizeRequest(HttpServletRequest request, HttpServletResponse response) {
        // Only GET or POST requests to the authorization endpoint are worth caching; any other
        // path or method falls through to the plain 401.
        if (!this.oauth2AuthorizationEndpointRequestMatcher.matches(request)) {
            return;
        }

        // The converter's result is cast to the authorization code request token so it can be
        // stored in the typed cache.
        OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest = (OAuth2AuthorizationCodeRequestAuthenticationToken)
                new OAuth2AuthorizationCodeRequestAuthenticationConverter().convert(request);

        if (uniqueRequestResolver != null) {
            // The id comes from the resolver, which is given the response, and the entry then
            // lives for seven days.
            String reqId = uniqueRequestResolver.signRequest(response);
            this.authorizationCodeRequestCache.setAuthenticationToken(reqId, codeRequest, Duration.ofDays(7L));
        }
    }

    private RequestMatcher buildOAuth2AuthorizationEndpointRequestMatcher(String oauth2AuthorizationEndpoint) {
        // With an endpoint such as "/oauth2/authorize", a GET or POST to that path matches, while
        // a PUT or a different path does not.
        return new OrRequestMatcher(
                new AntPathRequestMatcher(oauth2AuthorizationEndpoint, HttpMethod.GET.name()),
                new AntPathRequestMatcher(oauth2AuthorizationEndpoint, HttpMethod.POST.name()));
    }


    /**
     * A null argument turns caching off again.
     */
    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }
}
