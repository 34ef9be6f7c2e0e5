/*
 * Authenticates bearer-token requests for Spring Security. authenticate decodes the token with the
 * injected JwtDecoder; on success, obtainJwtAuthentication builds a BearerTokenAuthenticationToken
 * carrying an AuthorizedClient and, for the "us" principal type, user details looked up in
 * AuthenticationCache. Built results are kept in a static Caffeine cache keyed by the raw token
 * and shared by every instance of the class. When a token cannot be decoded or its user is not
 * found, allow() decides between returning the anonymous authentication and throwing
 * AuthorizationException, using the anonymous flag or a lazily built list of whitelist request
 * matchers. The decoder, cache and properties setters must run before the first authenticate call,
 * since those fields are dereferenced without null checks.
 */
package com.dradanex.boot.auth.client.config.security.configurer.provider;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.auth.AuthorizedClient;
import com.dradanex.boot.auth.BearerTokenAuthenticationToken;
import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.common.InterceptUri;
import com.dradanex.boot.auth.client.common.SecurityConstants;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.servlet.util.matcher.MvcRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

public class BearerTokenAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LogManager.getLogger(BearerTokenAuthenticationProvider.class);

    /**
     * Tolerance applied on both sides of validateExpires: a token whose exp is time T is still
     * accepted until T plus five minutes, and one whose nbf is T is accepted from T minus five
     * minutes.
     */
    private static final Duration DEFAULT_MAX_CLOCK_SKEW = Duration.of(5, ChronoUnit.MINUTES);

    /**
     * Process-wide cache of built authentications keyed by the token string, holding at most 1000
     * entries, each dropped five minutes after it was stored; the token is still decoded on every
     * call, but it is rebuilt at most once per entry lifetime.
     */
    private static final Cache<String, Authentication> AUTHENTICATION_CACHE = Caffeine.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(Duration.ofMinutes(5))
            .build();

    /**
     * UTC system clock, read only by validateExpires.
     */
    private final Clock clock = Clock.systemUTC();

    /**
     * 允许匿名访问的请求地址。
     */
    private final List<RequestMatcher> allowRequestList = new CopyOnWriteArrayList<>();

    /**
     * Source of token validity and user details for the "us" principal type.
     */
    private AuthenticationCache authenticationCache;

    private JwtDecoder jwtDecoder;

    private AuthorizationProperties authorizationProperties;

    /**
     * Optional; when absent, initAllowRequestList creates its own HandlerMappingIntrospector for
     * the MVC matchers.
     */
    private HandlerMappingIntrospector handlerMappingIntrospector;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports() limiting this provider to BearerTokenAuthenticationToken
        // and its subtypes.
        BearerTokenAuthenticationToken authenticationToken = (BearerTokenAuthenticationToken) authentication;
        Jwt jwt = decodeToken(authenticationToken);
        // token解析错误
        if (jwt == null) {
            if (allow()) {
                return SecurityConstants.AUTHENTICATION_ANONYMOUS;
            }
            throw new AuthorizationException("当前用户还未认证或身份认证已过期");
        }
        return obtainJwtAuthentication(jwt);
    }

    /**
     * Returns {@code true} if this {@link AuthenticationProvider} supports the indicated authentication type.
     */
    @Override
    public boolean supports(Class<?> authentication) {
        return (BearerTokenAuthenticationToken.class.isAssignableFrom(authentication));
    }

    private Authentication obtainJwtAuthentication(Jwt jwt) {
        // Claim "yst_pt" selects the validation path: only the value "us" triggers the
        // AuthenticationCache lookups, while any other value, including a missing claim, goes to
        // the expiry check.
        final String principalType = jwt.getClaimAsString("yst_pt");
        Authentication authentication = AUTHENTICATION_CACHE.getIfPresent(jwt.getTokenValue());
        if (authentication != null) {
            // A cache hit for "us" is still checked against AuthenticationCache on each request,
            // so a token removed there is refused or made anonymous even while its built
            // authentication stays cached here.
            if (CharSequenceUtil.equals(principalType, "us")) {
                // 是否有效
                boolean valid = authenticationCache.exists(jwt.getTokenValue());
                if (!valid) {
                    if (allow()) {
                        return SecurityConstants.AUTHENTICATION_ANONYMOUS;
                    }
                    log.info("无效token");
                    throw new AuthorizationException("当前用户还未认证或身份认证已过期");
                }
            }

            return authentication;
        }
        // Cache miss: build a fresh token with no authorities, carrying the client data that
        // AuthorizedClient.buildByJwt derives from the JWT.
        BearerTokenAuthenticationToken authorizationResult = new BearerTokenAuthenticationToken(
                jwt.getTokenValue(), Collections.emptyList());
        authorizationResult.setAuthorizedClient(AuthorizedClient.buildByJwt(jwt));

        if (CharSequenceUtil.equals(principalType, "us")) {
            // 是否有效
            GeneralUserDetails user = authenticationCache.getUserDetail(jwt.getTokenValue());
            if (user == null) {
                if (allow()) {
                    return SecurityConstants.AUTHENTICATION_ANONYMOUS;
                }
                log.info("无效token");
                throw new AuthorizationException("当前用户还未认证或身份认证已过期");
            }
            authorizationResult.setPrincipal(user);
        } else {
            // Tokens of other principal types have no user lookup, so the exp and nbf claims are
            // checked here instead.
            this.validateExpires(jwt);
        }

        // Only successful results are cached; the anonymous and exception paths above store
        // nothing.
        AUTHENTICATION_CACHE.put(jwt.getTokenValue(), authorizationResult);
        return authorizationResult;
    }

    /**
     * 是否可以被匿名访问。<br/>
     * 允许匿名访问的地址请配置白名单，不允许的话，将会返回认证失败的信息。
     *
     * @return true：允许；false：不允许
     */
    private boolean allow() {
        // Global switch: when anonymous access is enabled, any request without a valid token is
        // let through and the whitelist is never built.
        if (authorizationProperties.getAnonymousEnabled()) {
            return true;
        }
        if (allowRequestList.isEmpty()) {
            // Double-checked initialization under the list's own lock, so concurrent first calls
            // build the matchers once; if no patterns exist, the list stays empty and this block
            // runs again on later calls.
            synchronized (allowRequestList) {
                if (allowRequestList.isEmpty()) {
                    initAllowRequestList();
                }
            }
        }
        if (allowRequestList.isEmpty()) {
            return false;
        }
        // Matches the request bound to the current thread; one matching whitelist pattern is
        // enough.
        HttpServletRequest request = HttpServletUtil.currentRequest();
        for (RequestMatcher requestMatcher : allowRequestList) {
            if (requestMatcher.matches(request)) {
                return true;
            }
        }
        return false;
    }

    private void initAllowRequestList() {
        // A set merges the configured patterns with the built-in ones from InterceptUri, so a
        // pattern present in both yields one matcher.
        Set<String> allowList = new HashSet<>();
        if (authorizationProperties.getAllowList() != null) {
            allowList.addAll(authorizationProperties.getAllowList());
        }
        allowList.addAll(InterceptUri.getAllowUri());
        if (!allowList.isEmpty()) {
            HandlerMappingIntrospector introspector = ObjectUtil.defaultIfNull(this.handlerMappingIntrospector,
                    new HandlerMappingIntrospector());
            List<RequestMatcher> matchers = new ArrayList<>();
            for (String s : allowList) {
                if (adapterMvcRequestMatch(s)) {
                    matchers.add(new MvcRequestMatcher(introspector, s));
                } else {
                    matchers.add(new AntPathRequestMatcher(s));
                }
            }
            // The matchers are added in a single addAll after the loop, so threads that skip the
            // lock once the list is non-empty never see a partly built list.
            allowRequestList.addAll(matchers);
        }
    }

    /**
     * 以 ** 结尾的地址采用 {@link MvcRequestMatcher} 匹配，其余采用 {@link AntPathRequestMatcher} 匹配。
     *
     * @param pattern 地址表式
     * @return boolean 是否适配 mvc
     */
    private boolean adapterMvcRequestMatch(final String pattern) {
        if (pattern == null) {
            return false;
        }
        int indexDoubleWildcard = pattern.indexOf("**");
        return indexDoubleWildcard == pattern.length() - 2;
    }

    private Jwt decodeToken(BearerTokenAuthenticationToken bearer) {
        try {
            // Only BadJwtException becomes null, which feeds the anonymous-or-fail decision in
            // authenticate; other exceptions from the decoder propagate to the caller.
            return this.jwtDecoder.decode(bearer.getToken());
        } catch (BadJwtException e) {
            log.warn("解析token异常, 不支持的token", e);
            return null;
        }
    }

    private void validateExpires(Jwt jwt) {
        Instant expiry = jwt.getExpiresAt();
        // Expired only when now minus five minutes is already past exp; a missing exp claim skips
        // this check.
        if (expiry != null && Instant.now(clock).minus(DEFAULT_MAX_CLOCK_SKEW).isAfter(expiry)) {
            throw new AuthorizationException("身份认证已过期");
        }
        Instant notBefore = jwt.getNotBefore();
        // Not yet valid only when now plus five minutes is still before nbf; a missing nbf claim
        // skips this check.
        if (notBefore != null && Instant.now(clock).plus(DEFAULT_MAX_CLOCK_SKEW).isBefore(notBefore)) {
            throw new AuthorizationException("身份认证还未生效");
        }
    }

    /**
     * True only when a token-renewal duration is configured and is longer than zero seconds.
     */
    private boolean renewal() {
        return this.authorizationProperties.getTokenRenewal() != null &&
                this.authorizationProperties.getTokenRenewal().getSeconds() > 0;
    }

    @Autowired
    public void setAuthenticationCache(AuthenticationCache authenticationCache) {
        this.authenticationCache = authenticationCache;
    }

    @Autowired
    public void setJwtDecoder(JwtDecoder jwtDecoder) {
        this.jwtDecoder = jwtDecoder;
    }

    @Autowired
    public void setAuthorizationProperties(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
    }

    /**
     * Optional and lazily resolved, so the provider can be created without a
     * HandlerMappingIntrospector bean being available.
     */
    @Autowired(required = false)
    @Lazy
    public void setHandlerMappingIntrospector(
            HandlerMappingIntrospector handlerMappingIntrospector) {
        this.handlerMappingIntrospector = handlerMappingIntrospector;
    }
}
