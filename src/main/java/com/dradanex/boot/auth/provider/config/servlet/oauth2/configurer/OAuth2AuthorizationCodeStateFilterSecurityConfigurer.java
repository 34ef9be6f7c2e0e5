package com.dradanex.boot.auth.provider.config.servlet.oauth2.configurer;

import com.dradanex.boot.auth.resolver.UniqueRequestResolver;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.web.OAuth2AuthorizationEndpointFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 授权码请求的标识：授权请求到达时，解析其请求唯一标识（未认证时入口处签发，登录时回传），
 * 作为请求属性{@link #REQUEST_ATTRIBUTE_REQ_ID}，据此关联登录时保存的授权信息（其state属性）
 *
 * @param <H> HttpSecurityBuilder
 */
public class OAuth2AuthorizationCodeStateFilterSecurityConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<OAuth2AuthorizationCodeStateFilterSecurityConfigurer<H>, H> {

    /**
     * 授权请求的唯一标识
     */
    public static final String REQUEST_ATTRIBUTE_REQ_ID = "cloudtOAuth2ReqId";

    private final RequestMatcher authorizationEndpointMatcher;
    private UniqueRequestResolver uniqueRequestResolver;

    public OAuth2AuthorizationCodeStateFilterSecurityConfigurer(AuthorizationServerSettings serverSettings) {
        this.authorizationEndpointMatcher = authorizationEndpointMatcher(serverSettings);
    }

    public OAuth2AuthorizationCodeStateFilterSecurityConfigurer<H> uniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
        return this;
    }

    @Override
    public void configure(H http) {
        if (uniqueRequestResolver == null) {
            return;
        }
        http.addFilterBefore(new StateFilter(authorizationEndpointMatcher, uniqueRequestResolver), OAuth2AuthorizationEndpointFilter.class);
    }

    static RequestMatcher authorizationEndpointMatcher(AuthorizationServerSettings serverSettings) {
        return new OrRequestMatcher(
                new AntPathRequestMatcher(serverSettings.getAuthorizationEndpoint(), HttpMethod.GET.name()),
                new AntPathRequestMatcher(serverSettings.getAuthorizationEndpoint(), HttpMethod.POST.name()));
    }

    static class StateFilter extends OncePerRequestFilter {
        private final RequestMatcher authorizationEndpointMatcher;
        private final UniqueRequestResolver uniqueRequestResolver;

        StateFilter(RequestMatcher authorizationEndpointMatcher, UniqueRequestResolver uniqueRequestResolver) {
            this.authorizationEndpointMatcher = authorizationEndpointMatcher;
            this.uniqueRequestResolver = uniqueRequestResolver;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {
            if (authorizationEndpointMatcher.matches(request)) {
                String reqId = uniqueRequestResolver.analyze(request);
                if (StringUtils.hasText(reqId)) {
                    request.setAttribute(REQUEST_ATTRIBUTE_REQ_ID, reqId);
                }
            }
            filterChain.doFilter(request, response);
        }
    }
}
