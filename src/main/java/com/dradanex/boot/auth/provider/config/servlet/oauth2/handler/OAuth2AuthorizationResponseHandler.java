/*
 * Runs after an authorization-code request authenticates successfully. It casts the authentication
 * to the code-request token and removes that request's cached authorization entry, using the id
 * the request resolver extracts. It then answers in one of two ways. If the superclass says the
 * request supports redirects, it sends the standard authorization response. Otherwise it returns a
 * JSON success body holding the code and, when present, the state.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;

/**
 * 认证通过，且为OAuth2授权模式的回调处理器
 *
 * <ul>
 * <li>{@link AuthenticationProvider#authenticate(Authentication)} </li>
 * <li>{@link OAuth2ParameterNames#REDIRECT_URI}，请求时请回带此参数</li>
 * <li>应传递 <code>REDIRECT_URI</code>，回带至浏览器</li>
 * </ul>
 *
 */
public class OAuth2AuthorizationResponseHandler extends AbstractOAuth2ServerHandler implements AuthenticationSuccessHandler {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2AuthorizationResponseHandler.class);

    private final UniqueRequestResolver uniqueRequestResolver;
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;

    public OAuth2AuthorizationResponseHandler(UniqueRequestResolver uniqueRequestResolver,
                                              OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache) {
        this.uniqueRequestResolver = uniqueRequestResolver;
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {

        // Any Authentication of another type makes this cast throw ClassCastException. The handler
        // is therefore only valid for authorization-code requests.
        OAuth2AuthorizationCodeRequestAuthenticationToken authenticationToken = (OAuth2AuthorizationCodeRequestAuthenticationToken) authentication;

        // Only the log line depends on this check. The response branches below run whether or not
        // a code is present.
        if (authenticationToken.getAuthorizationCode() != null) {
            logger.info("OAuth2 authorize success");
        }

        // 请求分析
        String reqId = this.uniqueRequestResolver.analyze(request);
        // 删除缓存的授权请求
        if (StringUtils.hasText(reqId)) {
            // The cache entry is cleared only when a non-blank id was resolved. It is cleared
            // before the response is written, so the stored request cannot be reused after this
            // success.
            this.authorizationCodeRequestCache.removeAuthenticationToken(reqId);
        }

        // The superclass decides from the request whether the client expects a redirect. If so,
        // the code goes back on the redirect instead of in a body.
        if (super.supportRedirect(request)) {
            sendAuthorizationResponse(request, response, authenticationToken);
        } else {
            // Capacity 4 fits the at most two entries, code and state, without resizing.
            Map<String, Object> result = new HashMap<>(4);
            result.put(OAuth2ParameterNames.CODE, authenticationToken.getAuthorizationCode().getTokenValue());
            // State is echoed only when the token carries a non-blank value, so clients that sent
            // none get just the code.
            if (StringUtils.hasText(authenticationToken.getState())) {
                result.put(OAuth2ParameterNames.STATE, authenticationToken.getState());
            }
            writeResponse(response, ApiResult.ok(result));
        }
    }
}
