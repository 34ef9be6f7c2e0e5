/*
 * Extends the lifetime of cached bearer tokens as requests arrive, except for paths under /rpc and
 * /actuator. The request thread only resolves the token and checks a cache of recently handled
 * tokens; any remaining work goes to a thread pool while the request continues at once. The
 * background task decodes the JWT, marks the token as handled, and continues only when the yst_pt
 * claim is us. It then validates the user, remotely through the issuer helper when client and CAS
 * user claims exist, otherwise with an optional local validator. A failed check sets the token's
 * expiry to one second; a passing one sets it to a TTL from the remote user record or from local
 * configuration.
 */
package com.dradanex.boot.auth.client.config.security.configurer.filter;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.cas.model.AuthClientUserDTO;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.client.common.UserValidator;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.security.resolver.impl.DefaultBearerTokenResolver;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * token自动续期
 *
 */
public class AccessTokenRenewalFilter extends OncePerRequestFilter {
    private static final Logger log = LogManager.getLogger(AccessTokenRenewalFilter.class);
    //取认证配置
    private final AuthorizationProperties authorizationProperties;
    //延长用户token时间
    private final AuthenticationCache authenticationCache;
    //解析jwt
    private final JwtDecoder jwtDecoder;
    //验证用户
    private final UserTransferHelper userTransferHelper;
    private BearerTokenResolver bearerTokenResolver = new DefaultBearerTokenResolver();
    /**
     * Optional. When null, tokens without client and CAS user claims are renewed with no user
     * check.
     */
    private UserValidator userValidator;
    //防止多次续期
    private Cache<String, String> tokenRefreshCache = null;
    //请求路径不拦截
    private final List<RequestMatcher> requestMatcherIgnore;
    private final ThreadPoolExecutor threadPoolExecutor;

    public AccessTokenRenewalFilter(AuthorizationProperties authorizationProperties,
                                    AuthenticationCache authenticationCache,
                                    JwtDecoder jwtDecoder) {
        this.authorizationProperties = authorizationProperties;
        this.authenticationCache = authenticationCache;
        this.jwtDecoder = jwtDecoder;
        this.userTransferHelper = UserTransferHelper.getInstance(authorizationProperties.getIssuerUrl());
        // Entries expire after the configured renewal rate, so a handled token is skipped until
        // its entry expires. The cache is capped at 5000 entries; tokens evicted early can be
        // processed again sooner.
        this.tokenRefreshCache = Caffeine.<String, String>newBuilder()
                .expireAfterWrite(authorizationProperties.getTokenRenewalRate())
                .maximumSize(5000)
                .build();
        this.requestMatcherIgnore = List.of(
                new AntPathRequestMatcher("/rpc/**"),
                new AntPathRequestMatcher("/actuator/**")
        );
        // A separate pool, so decoding and remote validation calls do not run on the request
        // thread.
        this.threadPoolExecutor = ThreadPoolHolder.createThreadPool("renewToken-", 4, 8);
    }

    public void setBearerTokenResolver(@NonNull BearerTokenResolver bearerTokenResolver) {
        this.bearerTokenResolver = bearerTokenResolver;
    }

    public void setUserValidator(@NonNull UserValidator userValidator) {
        this.userValidator = userValidator;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        // Ignored paths skip both token resolution and renewal.
        if(!this.needRefresh(request)){
            log.debug("无需刷新token的uri：{}", request.getRequestURI());
            filterChain.doFilter(request, response);
            return;
        }

        String token = this.bearerTokenResolver.resolve(request);
        // A missing or blank token is passed on unchanged. Renewal never rejects or delays the
        // request; the chain always continues.
        if (StringUtils.hasText(token)) {
            //刷新token过期时间
            this.refreshTokenTtl(token);
        }
        filterChain.doFilter(request, response);
    }

    private void refreshTokenTtl(String token) {
        // A hit means the token was already handled within the renewal window, so nothing is
        // scheduled.
        String exists = tokenRefreshCache.getIfPresent(token);
        if(exists == null){
            // The future is not awaited, so this request proceeds with the token's current expiry
            // and any renewal affects later requests.
            CompletableFuture.runAsync(() -> {
                        Jwt jwt = null;
                        try {
                            // A token the decoder rejects is logged and not marked, so it is tried
                            // again on its next request.
                            jwt = this.jwtDecoder.decode(token);
                        } catch (JwtException e) {
                            log.error("续期token异常：{}", e.getMessage());
                            return;
                        }
                        //防止短时间内多次并发校验延期
                        this.tokenRefreshCache.put(token, "true");

                        if (!"us".equals(jwt.getClaimAsString("yst_pt"))) {
                            return;
                        }
                        Duration tokenTtl = null;
                        String casUserId = jwt.getClaimAsString("yst_cui");
                        String clientId = jwt.getClaimAsString("yst_cli");
                        // When both client and CAS user claims are present, the user is checked
                        // remotely with the CAS user id parsed as a long; otherwise the token is
                        // treated as a local user.
                        if (StringUtils.hasText(clientId) && StringUtils.hasText(casUserId)) {
                            Result<AuthClientUserDTO> resValidate = this.userTransferHelper.validateClientUser(clientId, Long.parseLong(casUserId));
                            if (resValidate.getData() == null){
                                //验证用户不通过则token过期
                                log.warn("验证用户不通过：{}, {}", casUserId, resValidate.getMsg());
                                // A rejected user sets the token's cache expiry to one second
                                // rather than removing it here.
                                this.authenticationCache.expireAt(token, Duration.ofSeconds(1));
                                return;
                            }
                            // Only an explicit false stops renewal; a null tokenRenewal flag still
                            // renews.
                            if (Boolean.FALSE.equals(resValidate.getData().getTokenRenewal())) {
                                log.debug("不支持自动续期：{}", casUserId);
                                return;
                            }
                            // A null TTL from the user record leads to no renewal at the final
                            // check.
                            tokenTtl = resValidate.getData().getTokenTtl();
                            log.debug("根据CAS自动续期");
                        } else {
                            //本地单节点用户则本地验证
                            if (this.userValidator != null) {
                                String userId = jwt.getClaimAsString("yst_ui");
                                String tenantId = jwt.getClaimAsString("yst_ti");
                                boolean resValidate = false;
                                try {
                                    //验证用户
                                    resValidate = !CharSequenceUtil.isBlank(userId) && userValidator.validate(userId, tenantId);
                                } catch (Exception e) {
                                    log.error("校验用户异常：", e);
                                }
                                if (!resValidate) {
                                    log.warn("验证用户不通过：{}, {}", userId, tenantId);
                                    this.authenticationCache.expireAt(token, Duration.ofSeconds(1));
                                    return;
                                }
                            }
                            // Configured renewal length used for local users.
                            tokenTtl = this.authorizationProperties.getTokenRenewal();
                            log.debug("根据应用配置自动续期");
                        }

                        // A null, zero or negative TTL leaves the expiry as it is. For example, 30
                        // minutes gives 1800 seconds, which is greater than 0, so "30min" is
                        // logged and PT30M is passed to expireAt.
                        if (tokenTtl != null && tokenTtl.toSeconds() > 0) {
                            log.info("自动续期token：{}min", tokenTtl.toMinutes());
                            this.authenticationCache.expireAt(token, tokenTtl);
                        }
                    }, threadPoolExecutor
            );
        }
    }

    private boolean needRefresh(HttpServletRequest request){
        // The first matching ignore pattern turns renewal off for the request.
        for(RequestMatcher requestMatcher : requestMatcherIgnore){
            if(requestMatcher.matches(request)){
                return false;
            }
        }
        return true;
    }

    private Duration localTokenTtl() {
        Duration duration = this.authorizationProperties.getTokenRenewal();
        if (duration != null && duration.toSeconds() > 0) {
            return duration;
        }
        log.debug("不支持自动续期");
        return null;
    }
}
