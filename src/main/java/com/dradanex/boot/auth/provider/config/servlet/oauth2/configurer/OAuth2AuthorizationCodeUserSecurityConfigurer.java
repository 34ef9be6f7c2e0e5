package com.dradanex.boot.auth.provider.config.servlet.oauth2.configurer;

import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeUserVerifier;

import java.io.IOException;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.web.OAuth2AuthorizationEndpointFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 授权码请求的用户：未认证的授权请求带有请求唯一标识时，取登录时以该标识（state属性）保存的授权信息，
 * 在有效期（expires_in属性）内以其中的用户继续授权（经{@link OAuth2AuthorizationCodeUserVerifier}校验），该授权信息只用一次
 *
 * @param <H> HttpSecurityBuilder
 */
public class OAuth2AuthorizationCodeUserSecurityConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<OAuth2AuthorizationCodeUserSecurityConfigurer<H>, H> {

    private final RequestMatcher authorizationEndpointMatcher;
    private final List<OAuth2AuthorizationCodeUserVerifier> userVerifiers = new ArrayList<>();

    public OAuth2AuthorizationCodeUserSecurityConfigurer(AuthorizationServerSettings serverSettings) {
        this.authorizationEndpointMatcher = OAuth2AuthorizationCodeStateFilterSecurityConfigurer.authorizationEndpointMatcher(serverSettings);
    }

    public OAuth2AuthorizationCodeUserSecurityConfigurer<H> userVerifiers(ObjectProvider<OAuth2AuthorizationCodeUserVerifier> userVerifiers) {
        if (userVerifiers != null) {
            userVerifiers.orderedStream().forEach(this.userVerifiers::add);
        }
        return this;
    }

    @Override
    public void configure(H http) {
        OAuth2AuthorizationService authorizationService = http.getSharedObject(OAuth2AuthorizationService.class);
        if (authorizationService == null) {
            authorizationService = http.getSharedObject(ApplicationContext.class).getBean(OAuth2AuthorizationService.class);
        }
        http.addFilterBefore(new UserFilter(authorizationEndpointMatcher, authorizationService, userVerifiers),
                OAuth2AuthorizationEndpointFilter.class);
    }

    static class UserFilter extends OncePerRequestFilter {
        private static final Logger log = LogManager.getLogger(UserFilter.class);
        private static final OAuth2TokenType STATE = new OAuth2TokenType(OAuth2ParameterNames.STATE);

        private final RequestMatcher authorizationEndpointMatcher;
        private final OAuth2AuthorizationService authorizationService;
        private final List<OAuth2AuthorizationCodeUserVerifier> userVerifiers;

        UserFilter(RequestMatcher authorizationEndpointMatcher, OAuth2AuthorizationService authorizationService,
                   List<OAuth2AuthorizationCodeUserVerifier> userVerifiers) {
            this.authorizationEndpointMatcher = authorizationEndpointMatcher;
            this.authorizationService = authorizationService;
            this.userVerifiers = userVerifiers;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {
            String reqId = (String) request.getAttribute(OAuth2AuthorizationCodeStateFilterSecurityConfigurer.REQUEST_ATTRIBUTE_REQ_ID);
            if (reqId != null && authorizationEndpointMatcher.matches(request) && !authenticated()) {
                Authentication principal = obtainPrincipal(request, reqId);
                if (principal != null) {
                    SecurityContext context = SecurityContextHolder.createEmptyContext();
                    context.setAuthentication(principal);
                    SecurityContextHolder.setContext(context);
                }
            }
            filterChain.doFilter(request, response);
        }

        private Authentication obtainPrincipal(HttpServletRequest request, String reqId) {
            OAuth2Authorization authorization = authorizationService.findByToken(reqId, STATE);
            if (authorization == null) {
                return null;
            }
            // 只用一次
            authorizationService.remove(authorization);

            Object expiresAt = authorization.getAttribute(OAuth2ParameterNames.EXPIRES_IN);
            if (expiresAt instanceof Number && Instant.now().getEpochSecond() > ((Number) expiresAt).longValue()) {
                log.info("登录后的授权已过期：{}", authorization.getPrincipalName());
                return null;
            }
            Authentication principal = authorization.getAttribute(Principal.class.getName());
            if (principal == null || !principal.isAuthenticated()) {
                return null;
            }
            for (OAuth2AuthorizationCodeUserVerifier verifier : userVerifiers) {
                if (!verifier.verify(request, authorization, principal)) {
                    log.info("用户{}不允许授权客户端{}", principal.getName(), authorization.getRegisteredClientId());
                    return null;
                }
            }
            return principal;
        }

        private boolean authenticated() {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return authentication != null && authentication.isAuthenticated()
                    && !(authentication instanceof AnonymousAuthenticationToken);
        }
    }
}
