/*
 * Assembles a Spring Security servlet filter chain from AuthorizationProperties. It covers CSRF,
 * CORS, URL authorization rules, a bearer-token authorization configurer, an SSO filter, exception
 * handlers, the session policy and frame-option headers. Collaborators arrive through @Autowired
 * setters and are read without null checks, so they must be injected before defaultSecurityConfig
 * runs. Subclasses pass an HttpSecurity to defaultSecurityConfig and override the protected hooks
 * (URI lists, matcher choice, token flags, customizers) to change the rules. The nested
 * DelegateRequestCache saves a request in both the session and a cookie and reads back whichever
 * holds one first.
 */
package com.dradanex.boot.auth.client.config.security;

import cn.hutool.core.util.BooleanUtil;

import com.dradanex.boot.auth.client.common.InterceptUri;
import com.dradanex.boot.auth.client.common.UserValidator;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.security.configurer.AuthorizationConfigurerCustomizer;
import com.dradanex.boot.auth.client.config.security.configurer.DefaultAuthorizationConfigurer;
import com.dradanex.boot.auth.client.config.security.handler.DefaultAccessDeniedHandler;
import com.dradanex.boot.auth.client.config.security.handler.DefaultAuthenticationEntryPointHandler;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.sso.SsoProvider;
import com.dradanex.boot.auth.sso.configurer.SsoFilterConfigurer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CorsConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.annotation.web.configurers.RememberMeConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.savedrequest.CookieRequestCache;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * 授权客户端 web 安全配置
 *
 * @see HttpSecurity
 */
public abstract class AbstractServletSecurityConfig {

    /**
     * Used only to warn when anonymous access is switched on.
     */
    private static final Logger log = LogManager.getLogger(AbstractServletSecurityConfig.class);

    /**
     * 默认授权端安全配置
     */
    public static final String SECURITY_CHAIN_DEFAULT = "defaultSecurityFilterChain";

    /**
     * OAuth2 授权服务端安全配置
     */
    public static final String SECURITY_CHAIN_AUTH2_SERVER = "authorizationServerSecurityFilterChain";

    /**
     * 授权参数
     */
    protected AuthorizationProperties authorizationProperties;
    /**
     * Read only when building the SsoFilterConfigurer.
     */
    private AuthorizationSdkProperties authorizationSdkProperties;

    /**
     * Handed straight to DefaultAuthorizationConfigurer; its setter is a required injection, so
     * startup fails without a JwtDecoder bean.
     */
    private JwtDecoder jwtDecoder;
    /**
     * Wrapped in ObjectProvider so a missing AuthenticationCache bean yields null from
     * getIfAvailable instead of failing startup; the same holds for the other ObjectProvider
     * fields.
     */
    protected ObjectProvider<AuthenticationCache> cacheObjectProvider;

    protected ObjectProvider<SsoProvider> ssoProviderObjectProvider;

    /**
     * 自定义授权配置自定义注入
     */
    protected ObjectProvider<AuthorizationConfigurerCustomizer> authorizationConfigurerCustomizerObjectProvider;

    /**
     * token 获取实现
     */
    protected ObjectProvider<BearerTokenResolver> tokenResolverObjectProvider;

    /**
     * 用户验证
     */
    protected ObjectProvider<UserValidator> userValidatorObjectProvider;

    /**
     * Protected because only subclasses are instantiated; every field stays null until the
     * container calls the setters below.
     */
    protected AbstractServletSecurityConfig() {
    }

    /**
     * Registers every configurer on the same builder and returns it unbuilt, so the caller can add
     * more before building. CSRF is disabled only when the property is exactly FALSE, so null
     * keeps Spring's default. Optional beans resolved with getIfAvailable reach the configurers as
     * null when absent. Each and() returns to HttpSecurity so the chain can continue.
     */
    protected HttpSecurity defaultSecurityConfig(HttpSecurity http) throws Exception {
        // 关闭 CSRF
        if (Boolean.FALSE.equals(authorizationProperties.getCsrfEnabled())) {
            http.csrf().disable();
        }
        // May disable CORS entirely, depending on the property.
        corsConfiguration(http);
        // @formatter:off
        http.authorizeRequests(authorizeRequest())
                // 授权配置
                .apply(new DefaultAuthorizationConfigurer<>(authorizationProperties
                        , cacheObjectProvider.getIfAvailable()
                        , jwtDecoder
                        , authorizationConfigurerCustomizerObjectProvider))
                .needBearerTokenAuthenticationFilter(needCloudtBearerTokenAuthenticationFilter())
                .bearerTokenResolver(tokenResolverObjectProvider.getIfAvailable())
                .userValidator(userValidatorObjectProvider.getIfAvailable())
                .autoRenewalToken(autoRenewalToken())
                .and()
                .apply(new SsoFilterConfigurer(authorizationSdkProperties))
                .setSsoProvider(ssoProviderObjectProvider.getIfAvailable())
                .and()
                .exceptionHandling(exceptionHandlingCustomizer())
                .sessionManagement(sessionManagementCustomizer())
                .headers(headersCustomizer());

        // @formatter:on
        return http;
    }

    /**
     * 响应头配置，仅允许同源页面内嵌
     */
    protected Customizer<HeadersConfigurer<HttpSecurity>> headersCustomizer() {
        // Sends X-Frame-Options SAMEORIGIN, so pages can be framed only by pages of the same
        // origin.
        return customizer -> customizer
                .frameOptions()
                .sameOrigin();
    }

    /**
     * 会话配置
     */
    protected Customizer<SessionManagementConfigurer<HttpSecurity>> sessionManagementCustomizer() {
        // Only an explicit FALSE yields STATELESS; null or TRUE falls to IF_REQUIRED, where a
        // session is created only when something needs one.
        if (Boolean.FALSE.equals(authorizationProperties.getSessionEnabled())) {
            return customizer -> customizer
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        } else {
            return customizer -> customizer
                    .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED);
        }
    }

    /**
     * web 跨域处理
     */
    protected void corsConfiguration(HttpSecurity http) throws Exception {
        // Only an explicit FALSE disables CORS; null continues and builds the source from the
        // configured list.
        if (Boolean.FALSE.equals(authorizationProperties.getCorsEnabled())) {
            http.cors().disable();
            return;
        }
        // If the cors list is empty, the source holds no mappings and no path gets a CORS
        // configuration.
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        for (AuthorizationProperties.CorsConfig cors : authorizationProperties.getCors()) {
            CorsConfiguration corsConfiguration = new CorsConfiguration();
            // Each list is iterated without a null check, so the properties must supply empty
            // lists rather than null.
            cors.getAllowedOriginPatterns().forEach(corsConfiguration::addAllowedOriginPattern);
            cors.getAllowedOrigins().forEach(corsConfiguration::addAllowedOrigin);
            cors.getAllowedHeaders().forEach(corsConfiguration::addAllowedHeader);
            cors.getExposeHeaders().forEach(corsConfiguration::addExposedHeader);
            cors.getAllowedMethods().forEach(corsConfiguration::addAllowedMethod);
            // Spring rejects allowCredentials=true combined with a literal "*" origin when a
            // request is processed; origin patterns must be used for wildcards in that case.
            corsConfiguration.setAllowCredentials(cors.isAllowCredentials());
            // The source keys configurations by path pattern, so two entries with the same pattern
            // leave only the later one.
            source.registerCorsConfiguration(cors.getPathMatcher(), corsConfiguration);
        }
        // Supplies this source directly, instead of letting Spring look up a
        // CorsConfigurationSource bean.
        http.cors(configurer -> configurer.configurationSource(source));
    }

    /**
     * 记住密码配置
     *
     * @param tokenRepository token 持久
     * @return 记住我配置
     */
    protected Customizer<RememberMeConfigurer<HttpSecurity>> rememberMeConfigurerCustomizer(
            PersistentTokenRepository tokenRepository, UserDetailsService userDetailsService,
            AuthenticationSuccessHandler successHandler) {
        // Converts the Duration to whole seconds and narrows it to int. For example, 14 days gives
        // 1209600, while 500 ms truncates to 0. Anything under one second, including negative
        // values, returns null, so a caller must check for null before passing the result to
        // http.rememberMe.
        int ttl = (int) authorizationProperties.getRememberMeTtl().toSeconds();
        if (ttl < 1) {
            return null;
        }
        // alwaysRemember(false) means a persistent token is issued only when the "remember_me"
        // request parameter asks for it.
        return customizer -> customizer
                .rememberMeParameter("remember_me")
                .tokenValiditySeconds(ttl)
                .alwaysRemember(false)
                .tokenRepository(tokenRepository)
                .userDetailsService(userDetailsService)
                .authenticationSuccessHandler(successHandler);
    }

    /**
     * 异常处理
     *
     * @return 异常处理配置
     */
    protected Customizer<ExceptionHandlingConfigurer<HttpSecurity>> exceptionHandlingCustomizer() {
        // Unauthenticated requests go to the entry point built with the configured login page;
        // authenticated but forbidden requests go to the access-denied handler.
        return configurer -> {
            configurer
                    .authenticationEntryPoint(
                            new DefaultAuthenticationEntryPointHandler(authorizationProperties.getLoginPage()));
            configurer.accessDeniedHandler(new DefaultAccessDeniedHandler());
        };
    }

    /**
     * 授权请求处理
     *
     * @return 自定义请求处理
     */
    protected Customizer<ExpressionUrlAuthorizationConfigurer<HttpSecurity>.ExpressionInterceptUrlRegistry> authorizeRequest() {
        // Rules are matched in registration order and the first match wins, so specific matchers
        // are added before anyRequest, which Spring requires to be last. There are two modes. With
        // anonymous access, only reject-list URIs need authentication and everything else is
        // permitted. Otherwise, allow-list URIs are permitted and everything else needs
        // authentication.
        return urlRegistry -> {
            // 允许匿名访问时，仅拒绝列表需认证
            if (BooleanUtil.isTrue(authorizationProperties.getAnonymousEnabled())) {
                log.warn("currently allows anonymous access !");
                // 先处理拒绝，然后允许，然后拒绝整个应用程序。这意味着指定的更具体的URI URI需要首先放置。
                Set<String> rejectList = getRejectUris();
                // With an empty reject list, anonymous mode permits every request.
                if (!rejectList.isEmpty()) {
                    //MVC 匹配
                    Set<String> mvcPatterns = rejectList.stream()
                            .filter(this::adapterMvcRequestMatch)
                            .collect(Collectors.toSet());
                    // The ANT set below is whatever the MVC filter did not take, minus nulls. With
                    // the default adapterMvcRequestMatch, all patterns therefore go to one matcher
                    // type.
                    if (!mvcPatterns.isEmpty()) {
                        // MVC matchers follow Spring MVC path matching, so "/api" also covers
                        // variants such as "/api/".
                        urlRegistry.mvcMatchers(mvcPatterns.toArray(String[]::new)).authenticated();
                    }
                    //ANT 匹配
                    Set<String> antPatterns = rejectList.stream()
                            .filter(t -> t != null && !mvcPatterns.contains(t))
                            .collect(Collectors.toSet());
                    if (!antPatterns.isEmpty()) {
                        urlRegistry.antMatchers(antPatterns.toArray(String[]::new)).authenticated();
                    }
                }
                // Must follow the specific matchers, because a matcher registered after anyRequest
                // makes Spring throw at configuration time.
                urlRegistry.anyRequest().permitAll();
                // Leaves early so the allow-list branch never runs in anonymous mode.
                return;
            }
            Set<String> allowList = getAllowUris();
            if (!allowList.isEmpty()) {
                //MVC 匹配
                Set<String> mvcPatterns = allowList.stream()
                        .filter(this::adapterMvcRequestMatch)
                        .collect(Collectors.toSet());
                // Skipped when no pattern was routed to MVC, since mvcMatchers with no patterns
                // would add a matcher that matches nothing.
                if (!mvcPatterns.isEmpty()) {
                    urlRegistry.mvcMatchers(mvcPatterns.toArray(String[]::new)).permitAll();
                }
                //ANT 匹配
                Set<String> antPatterns = allowList.stream()
                        .filter(t -> t != null && !mvcPatterns.contains(t))
                        .collect(Collectors.toSet());
                // Patterns already placed in the MVC set are excluded here, so no pattern is
                // registered twice.
                if (!antPatterns.isEmpty()) {
                    urlRegistry.antMatchers(antPatterns.toArray(String[]::new)).permitAll();
                }
            }
            // 其余请求需认证
            urlRegistry.anyRequest().authenticated();
        };
    }

    /**
     * 默认 MVC 匹配
     *
     * @param pattern {@link HttpSecurity#requestMatchers()}
     * @return 是否是 MVC 匹配
     */
    protected boolean adapterMvcRequestMatch(String pattern) {
        // Ignores the pattern and decides globally from the property; a null matcher type yields
        // false, so every pattern goes to ANT. Subclasses can override it to route individual
        // patterns.
        return AuthorizationProperties.RequestMatcherType.MVC.equals(authorizationProperties.getRequestMatcherType());
    }

    /**
     * 资源服务配置
     *
     * @return BearerToken 资源服务
     */
    protected Customizer<OAuth2ResourceServerConfigurer<HttpSecurity>> oauth2ResourceServer() {
        // With default jwt() settings, a subclass can pass this to http.oauth2ResourceServer for
        // JWT bearer validation.
        return configurer -> configurer.jwt();
    }

    /**
     * 获取拒绝 URI
     *
     * @return 拒绝列表
     */
    protected Set<String> getRejectUris() {
        // Union of the built-in reject URIs and the configured ones. The HashSet drops duplicates,
        // and order is irrelevant because every entry gets the same rule.
        Set<String> rejectList = new HashSet<>();
        rejectList.addAll(InterceptUri.getRejectUri());
        rejectList.addAll(authorizationProperties.getRejectList());
        return rejectList;
    }

    /**
     * 获取允许 URI
     *
     * @return 允许列表
     */
    protected Set<String> getAllowUris() {
        // Union of the built-in and configured allow URIs.
        Set<String> allowList = new HashSet<>();
        allowList.addAll(InterceptUri.getAllowUri());
        allowList.addAll(authorizationProperties.getAllowList());
        // Adds the login page so it can be reached without authentication; blank or null values
        // are skipped.
        if (StringUtils.hasText(authorizationProperties.getLoginPage())) {
            allowList.add(authorizationProperties.getLoginPage());
        }
        return allowList;
    }

    /**
     * 是否需要云Bearer授权认证过滤器
     *
     * @return 是否
     */
    protected boolean needCloudtBearerTokenAuthenticationFilter() {
        // Passed to the authorization configurer's needBearerTokenAuthenticationFilter; subclasses
        // override it to return false.
        return true;
    }

    /**
     * 自动续签 token
     *
     * @return 是否自动续签
     */
    protected boolean autoRenewalToken() {
        // Passed to autoRenewalToken on the authorization configurer; subclasses override it to
        // turn renewal off.
        return true;
    }

    /**
     * 获取 RequestCache
     *
     * @return RequestCache
     * @see RequestCacheAwareFilter
     */
    public static RequestCache getRequestCache() {
        // Returns a new instance on each call; saved data lives in the session or the cookie, not
        // in the object.
        return new DelegateRequestCache();
    }

    /**
     * Setter injection lets subclasses keep a no-argument constructor; the container calls these
     * setters after construction.
     */
    @Autowired
    public void setAuthorizationProperties(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
    }

    @Autowired
    public void setAuthorizationSdkProperties(AuthorizationSdkProperties authorizationSdkProperties) {
        this.authorizationSdkProperties = authorizationSdkProperties;
    }

    @Autowired
    public void setCacheObjectProvider(ObjectProvider<AuthenticationCache> cacheObjectProvider) {
        this.cacheObjectProvider = cacheObjectProvider;
    }

    @Autowired
    public void setSsoProviderObjectProvider(ObjectProvider<SsoProvider> ssoProviderObjectProvider) {
        this.ssoProviderObjectProvider = ssoProviderObjectProvider;
    }

    @Autowired
    public void setAuthorizationConfigurerCustomizerObjectProvider(
            ObjectProvider<AuthorizationConfigurerCustomizer> authorizationConfigurerCustomizerObjectProvider) {
        this.authorizationConfigurerCustomizerObjectProvider = authorizationConfigurerCustomizerObjectProvider;
    }

    @Autowired
    public void setJwtDecoder(JwtDecoder jwtDecoder) {
        this.jwtDecoder = jwtDecoder;
    }

    @Autowired
    public void setTokenResolverObjectProvider(ObjectProvider<BearerTokenResolver> tokenResolverObjectProvider) {
        this.tokenResolverObjectProvider = tokenResolverObjectProvider;
    }

    @Autowired
    public void setUserValidatorObjectProvider(ObjectProvider<UserValidator> userValidatorObjectProvider) {
        this.userValidatorObjectProvider = userValidatorObjectProvider;
    }

    /**
     * Combines the session-based and cookie-based request caches into one RequestCache.
     */
    static class DelegateRequestCache implements RequestCache {
        /**
         * List order sets lookup priority: the session cache is consulted before the cookie cache.
         */
        private final List<RequestCache> requestCaches = new ArrayList<>();

        public DelegateRequestCache() {
            this.requestCaches.add(new HttpSessionRequestCache());
            this.requestCaches.add(new CookieRequestCache());
        }

        @Override
        public void saveRequest(HttpServletRequest request, HttpServletResponse response) {
            // Writes to both caches, so a saved request can still be found through the cookie when
            // no session holds it.
            for (RequestCache cache : requestCaches) {
                cache.saveRequest(request, response);
            }
        }

        @Override
        public SavedRequest getRequest(HttpServletRequest request, HttpServletResponse response) {
            // Returns the first non-null result, so a copy in the session shadows the one in the
            // cookie; null means neither cache has a request.
            for (RequestCache cache : requestCaches) {
                SavedRequest req = cache.getRequest(request, response);
                if (req != null) {
                    return req;
                }
            }
            return null;
        }

        @Override
        public HttpServletRequest getMatchingRequest(HttpServletRequest request, HttpServletResponse response) {
            // Same first-match order as getRequest, asking each cache whether the current request
            // matches its saved one.
            for (RequestCache cache : requestCaches) {
                HttpServletRequest req = cache.getMatchingRequest(request, response);
                if (req != null) {
                    return req;
                }
            }
            return null;
        }

        @Override
        public void removeRequest(HttpServletRequest request, HttpServletResponse response) {
            // Clears both caches, so a stale cookie copy cannot come back after the session entry
            // is removed.
            for (RequestCache cache : requestCaches) {
                cache.removeRequest(request, response);
            }
        }
    }

}
