/*
 * Sets up Spring Security for running this servlet service as an OAuth2 authorization server,
 * active only when elitesland.authorization.type is oauth2_server. It builds two filter chains: a
 * highest-precedence chain limited to the authorization server's endpoints, and a form-login chain
 * for every other request. One UniqueRequestResolver, created in the constructor, is handed to the
 * entry points, the authorization response handler, the login success handler, the logout redirect
 * handler and the logout callback, so all of them read and clear the same per-flow request id. The
 * authorization-code request cache bean is also shared by both chains. Collaborators arrive
 * through setters, which Spring calls before the @Bean methods that read them run.
 */
package com.dradanex.boot.auth.provider.config.servlet;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.auth.client.config.security.AbstractServletSecurityConfig;
import com.dradanex.boot.auth.client.config.security.handler.DefaultAccessDeniedHandler;
import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.config.LoginSupportConfig;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeUserVerifier;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.configurer.OAuth2AuthorizationCodeStateFilterSecurityConfigurer;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.configurer.OAuth2AuthorizationCodeUserSecurityConfigurer;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.converter.OAuth2AccessTokenRequestConvertersConsumer;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2AccessTokenResponseHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2AuthenticationFailHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2AuthorizationErrorResponseHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2AuthorizationResponseHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerAuthenticationFailureHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerAuthenticationSuccessHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerJsonAuthenticationEntryPointHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerLoginUrlAuthenticationEntryPointHandler;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerLogoutRedirectHandler;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.configurer.LoginFilterSecurityConfigurer;
import com.dradanex.boot.auth.provider.security.configurer.support.LoginFilterCustomizer;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.auth.provider.security.impl.RedisOAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.provider.security.rememberme.RedisRememberMeTokenRepository;
import com.dradanex.boot.auth.provider.security.rememberme.RememberMeUserDetailService;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.boot.auth.resolver.impl.DefaultUniquestResolver;
import com.dradanex.boot.util.JwtUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.Principal;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.annotation.web.configurers.RememberMeConfigurer;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationEndpointConfigurer;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2ClientAuthenticationConfigurer;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2TokenEndpointConfigurer;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OidcConfigurer;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OidcUserInfoEndpointConfigurer;
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationContext;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

/**
 * 标准OAuth2认证配置类
 */
@ConditionalOnProperty(prefix = "elitesland.authorization", name = "type", havingValue = "oauth2_server")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import(LoginSupportConfig.class)
public class ServletOAuth2ServerConfig extends AbstractServletSecurityConfig {

    /**
     * Used only to report the configured issuer.
     */
    private static final Logger log = LogManager.getLogger(ServletOAuth2ServerConfig.class);

    /**
     * Resolved lazily and passed whole to LoginFilterSecurityConfigurer, so zero, one or many
     * customizers are all accepted.
     */
    private ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers;
    /**
     * Handed to the authorization-code user configurer on the endpoints chain.
     */
    private ObjectProvider<OAuth2AuthorizationCodeUserVerifier> auth2AuthorizeUserVerifiers;
    /**
     * Feeds the token response handler, the token request converters and the remember-me token
     * repository.
     */
    private RedisHelper redisHelper;
    /**
     * Wrapped by RememberMeUserDetailService so remember-me logins can reload users.
     */
    private UserDetailManager userDetailManager;

    private final UniqueRequestResolver uniqueRequestResolver;

    public ServletOAuth2ServerConfig() {
        // Each call to the static factory makes a new resolver, so this instance's resolver is
        // separate from one built elsewhere with the same settings.
        this.uniqueRequestResolver = getOAuth2UniqueRequestResolver();
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings() {
        //oauth2配置参照默认配置
        AuthorizationServerSettings.Builder builder = AuthorizationServerSettings.builder();
        // When no issuer URL is configured, the builder's issuer stays unset and the other
        // endpoint paths keep the builder defaults.
        if (StringUtils.hasText(super.authorizationProperties.getIssuerUrl())) {
            builder.issuer(super.authorizationProperties.getIssuerUrl());
            log.info("OAuth2 Issuer-Url is {}", super.authorizationProperties.getIssuerUrl());
        }
        return builder.build();
    }

    /**
     * 默认基于Redis的OAuth2RequestCache
     */
    @Bean
    @ConditionalOnMissingBean
    public OAuth2AuthorizationCodeRequestCache oAuth2AuthorizationCodeRequestCache(RedisHelper redisHelper) {
        // Because of @ConditionalOnMissingBean, an application can replace this Redis-backed cache
        // with its own bean, and both chains will then use that replacement.
        return new RedisOAuth2AuthorizationCodeRequestCache(redisHelper);
    }

    /**
     * 授权服务器安全配置
     */
    @Bean("authorizationServerSecurityFilterChain")
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @ConditionalOnMissingBean(name = "authorizationServerSecurityFilterChain")
    public SecurityFilterChain authorizationServerSecurityFilterChain(
            HttpSecurity http,
            OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
            AuthorizationServerSettings serverSettings,
            RegisteredClientRepository registeredClientRepository) throws Exception {
        // @formatter:off
    	final RequestCache requestCache = AbstractServletSecurityConfig.getRequestCache();

        // One instance serves as the error handler for both client authentication and the token
        // endpoint.
        final OAuth2AuthenticationFailHandler authenticationFailureHandler = new OAuth2AuthenticationFailHandler();
        // Answers unauthenticated requests with JSON and is given the cache and the authorization
        // endpoint path, so it can tie the pending authorization request to the shared request id.
        final OAuth2ServerJsonAuthenticationEntryPointHandler entryPointHandler =
                new OAuth2ServerJsonAuthenticationEntryPointHandler(authorizationCodeRequestCache, serverSettings.getAuthorizationEndpoint());
        // Must be set before the chain is built, or this entry point cannot find the request id
        // the other handlers use.
        entryPointHandler.setUniqueRequestResolver(uniqueRequestResolver);
        final DefaultAccessDeniedHandler accessDeniedHandler = new DefaultAccessDeniedHandler();
        final OAuth2AuthorizationErrorResponseHandler authorizationErrorHandler = new OAuth2AuthorizationErrorResponseHandler();

        final OAuth2AuthorizationServerConfigurer authorizationServerConfigurer = new OAuth2AuthorizationServerConfigurer();
        // Taken before configuration, so the same matcher both limits the chain and exempts these
        // endpoints from CSRF checks.
        final RequestMatcher endpointsMatcher = authorizationServerConfigurer.getEndpointsMatcher();

        // The authorize endpoint, client authentication, token endpoint and OIDC user-info
        // endpoint each get custom handlers. Token requests pass through the Redis-aware
        // converters, and the response handler also uses Redis.
        authorizationServerConfigurer
                .authorizationEndpoint(authorization -> authorization
                        .errorResponseHandler(authorizationErrorHandler)
                        .authorizationResponseHandler(new OAuth2AuthorizationResponseHandler(uniqueRequestResolver, authorizationCodeRequestCache))
                )
                .clientAuthentication(client -> client.errorResponseHandler(authenticationFailureHandler))
                .tokenEndpoint(token -> token
                        .errorResponseHandler(authenticationFailureHandler)
                        .accessTokenResponseHandler(new OAuth2AccessTokenResponseHandler(redisHelper))
                        .accessTokenRequestConverters(new OAuth2AccessTokenRequestConvertersConsumer(redisHelper, super.authorizationProperties))
                ).oidc(oidc -> oidc.userInfoEndpoint(userInfoEndpoint ->
                        userInfoEndpoint.userInfoMapper(oidcUserInfoMapper())))
        ;

        // Because of the request matcher and HIGHEST_PRECEDENCE, only endpoint URLs reach this
        // chain, and every such request must be authenticated; all other URLs fall through to
        // defaultSecurityFilterChain.
        http.requestMatcher(endpointsMatcher)
                .authorizeRequests(req -> req.anyRequest().authenticated())
                .csrf(csrf -> {
                    // Only an explicit false turns CSRF off. A null or true value keeps CSRF on
                    // but ignores it for the endpoint URLs, so with this chain's matcher the
                    // practical effect is the same.
                    if (Boolean.FALSE.equals(super.authorizationProperties.getCsrfEnabled())) {
                        csrf.disable();
                    } else{
                        // The endpoints take requests from clients that cannot carry a CSRF token,
                        // so they are exempt even when CSRF stays on.
                        csrf.ignoringRequestMatchers(endpointsMatcher);
                    }
                })
                .apply(authorizationServerConfigurer).and()
                .apply(new OAuth2AuthorizationCodeStateFilterSecurityConfigurer<>(serverSettings))
                .uniqueRequestResolver(uniqueRequestResolver).and()
                .apply(new OAuth2AuthorizationCodeUserSecurityConfigurer<>(serverSettings))
                .userVerifiers(auth2AuthorizeUserVerifiers).and()
                .exceptionHandling(exceptions -> {
                    if (StringUtils.hasText(super.authorizationProperties.getLoginPage())) {
                        // Gets the client repository and the code request cache so it can resolve
                        // the requesting client and keep the pending authorization before it
                        // redirects.
                        final OAuth2ServerLoginUrlAuthenticationEntryPointHandler loginUrlEntryPoint = new OAuth2ServerLoginUrlAuthenticationEntryPointHandler(super.authorizationProperties, registeredClientRepository, authorizationCodeRequestCache);
                        loginUrlEntryPoint.setUniqueRequestResolver(uniqueRequestResolver);
                        // Uses the same static request cache as the login chain's success handler,
                        // so the saved request can be restored after login.
                        loginUrlEntryPoint.setRequestCache(requestCache);
                        exceptions
                                .defaultAuthenticationEntryPointFor(entryPointHandler, new RequestHeaderRequestMatcher("X-Auth-Redirect", "false"))
                                .defaultAuthenticationEntryPointFor(loginUrlEntryPoint, new AntPathRequestMatcher("/**"));
                    } else {
                        // Without a login page, every unauthenticated endpoint request gets the
                        // JSON entry point.
                        exceptions
                                .authenticationEntryPoint(entryPointHandler);
                    }
                    // Applies in both branches.
                    exceptions.accessDeniedHandler(accessDeniedHandler);
                });
        // Lets requests that carry a token, such as calls to the OIDC user-info endpoint,
        // authenticate on this chain through the base class's resource-server setup.
        http.oauth2ResourceServer(super.oauth2ResourceServer());
        // Must run before build(), because the chain can no longer change afterwards.
        corsConfiguration(http);
        return http.build();
        // @formatter:on
    }

    /**
     * 普通表单登录配置
     */
    @Bean("defaultSecurityFilterChain")
    @ConditionalOnMissingBean(name = "defaultSecurityFilterChain")
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http,
                                                          TokenGenerator tokenGenerator,
                                                          OAuth2AuthorizationCodeRequestCache auth2AuthorizationCodeRequestCache,
                                                          RegisteredClientRepository clientRepository,
                                                          OAuth2AuthorizationService authorizationService,
                                                          AuthorizationServerSettings serverSettings
    ) throws Exception {
        // @formatter:off
    	final RequestCache requestCache = AbstractServletSecurityConfig.getRequestCache();

        // 认证成功处理类
        final OAuth2ServerAuthenticationSuccessHandler auth2ServerAuthenticationSuccessHandler = new OAuth2ServerAuthenticationSuccessHandler(
                serverSettings.getAuthorizationEndpoint(), super.authorizationProperties, auth2AuthorizationCodeRequestCache, clientRepository, authorizationService
        );
        // All setters on the success handler run before the chain is built. The same instance is
        // also passed to the remember-me customizer, so remember-me logins follow the same success
        // path.
        auth2ServerAuthenticationSuccessHandler.setTokenGenerator(tokenGenerator);

        // One shared callable instance is given to both the success and the failure handler, so
        // both report to the same callbacks.
        final AuthenticationCallable authenticationCallable = DelegateAuthenticationCallable.getInstance();
        auth2ServerAuthenticationSuccessHandler.setAuthenticationCallable(authenticationCallable);
        auth2ServerAuthenticationSuccessHandler.setUniqueRequestResolver(uniqueRequestResolver);
        // Uses the same static request cache as the endpoints chain's login redirect, so a request
        // saved there can be replayed after a form login.
        auth2ServerAuthenticationSuccessHandler.setRequestCache(requestCache);

        // Gets the code request cache so a failed login can still reach the pending authorization
        // request.
        final OAuth2ServerAuthenticationFailureHandler failureHandler = new OAuth2ServerAuthenticationFailureHandler(authenticationCallable, auth2AuthorizationCodeRequestCache);

        // The base class's default setup is applied first. The login filter configurer is then
        // added with the lazily resolved customizers and given the success and failure handlers
        // above.
        super.defaultSecurityConfig(http)
                .apply(new LoginFilterSecurityConfigurer<>(loginFilterCustomizers))
                .successHandler(auth2ServerAuthenticationSuccessHandler)
                .failureHandler(failureHandler);

        // RememberMe设置
        final Customizer<RememberMeConfigurer<HttpSecurity>> rememberMe = super.rememberMeConfigurerCustomizer(new RedisRememberMeTokenRepository(redisHelper, (int) super.authorizationProperties.getRememberMeTtl().toSeconds()), new RememberMeUserDetailService(userDetailManager), auth2ServerAuthenticationSuccessHandler);
        // The base customizer may return null, and then remember-me is left out. The repository
        // above takes the TTL as whole seconds cast to int, so a 14-day Duration becomes 1209600,
        // and getRememberMeTtl() must not be null.
        if (rememberMe != null) {
            http.rememberMe(rememberMe);
        }

        // Has no endpoint matcher, so at a lower precedence it handles every request the endpoints
        // chain does not match.
        return http.build();
        // @formatter:on
    }

    /**
     * Needs an RSAKey bean from elsewhere. Its JWK source is what signs and publishes the server's
     * keys.
     */
    @Bean
    public JWKSource<SecurityContext> jwkSource(RSAKey rsaKey) {
        // The key set comes from the single RSAKey passed in.
        return JwtUtil.generateJwkSource(rsaKey);
    }

    /**
     * Exposed as a bean so logout processing can include the OAuth2 request-id cleanup.
     */
    @Bean
    public AuthenticationCallable oauth2AuthenticationCallable() {
        return new AuthenticationCallable() {
            @Override
            public void onLogout(HttpServletRequest request, HttpServletResponse response, String token, Object principal) {
                // The request id is taken from the same resolver the login and authorize handlers
                // wrote to.
                final String reqId = uniqueRequestResolver.analyze(request);
                // A logout that never went through an OAuth2 flow has no id, so nothing is
                // cleared.
                if (StringUtils.hasText(reqId)) {
                    // Clearing the id on the response ends any pending authorization-code flow
                    // tied to it, so a later login starts fresh.
                    uniqueRequestResolver.clear(response, reqId);
                }
            }
        };

    }

	@Bean
    public OAuth2ServerLogoutRedirectHandler oAuth2ServerLogoutRedirectHandler(OAuth2AuthorizationService authorizationService,
                                                                               RegisteredClientRepository clientRepository) {
        // Needs the client repository and authorization service to look up the client and its
        // authorizations during logout.
        OAuth2ServerLogoutRedirectHandler handler = new OAuth2ServerLogoutRedirectHandler(clientRepository, super.authorizationProperties, authorizationService);
        // Shares the static request cache and the resolver so the logout redirect works on the
        // same saved request and id as login.
        handler.setRequestCache(AbstractServletSecurityConfig.getRequestCache());
        handler.setUniqueRequestResolver(uniqueRequestResolver);
        return handler;
    }

    /**
     * Public and static so other code can build a resolver with the same name and settings without
     * this config instance.
     */
    public static UniqueRequestResolver getOAuth2UniqueRequestResolver() {
        // The name given to the resolver must match wherever the request id is read, or handlers
        // will not find each other's ids.
        final DefaultUniquestResolver resolver = new DefaultUniquestResolver("X-OAuth2-Urq");
        // A max age of -1 is handed to the resolver unchanged; under the servlet Cookie
        // convention, a negative value means a cookie that is not stored past the browser session.
        resolver.setCookieMaxAge(-1);
        return resolver;
    }

    /**
     * Builds the OIDC user-info response from the Principal saved in the authorization's
     * attributes.
     */
    private Function<OidcUserInfoAuthenticationContext, OidcUserInfo> oidcUserInfoMapper() {
        return authenticationContext -> {
            final OAuth2Authorization authorization = authenticationContext.getAuthorization();
            // The authentication was stored under the key Principal.class.getName(), so it is read
            // back with that same key.
            Object principal = authorization.getAttribute(Principal.class.getName());
            // A rich profile is built only for the project's custom token type; any other
            // principal, or a missing one, gets the fallback below.
            if (principal instanceof AbstractCustomAuthenticationToken) {
                AbstractCustomAuthenticationToken authenticationToken = (AbstractCustomAuthenticationToken) principal;
                // The cast assumes a custom token always holds a GeneralUserDetails, and any other
                // principal type throws ClassCastException.
                GeneralUserDetails userDetails = (GeneralUserDetails) authenticationToken.getPrincipal();
                // Subject is the username, and the cloudt_* claims carry the user id, the login
                // terminal and the user type. A null user type is sent as "", so a user with no
                // type gets cloudt_ut "".
                return OidcUserInfo.builder()
                        .subject(userDetails.getUsername())
                        .name(userDetails.getUser().getPrettyName())
                        .phoneNumber(userDetails.getUser().getMobile())
                        .email(userDetails.getUser().getEmail())
                        .claim("cloudt_ui", userDetails.getUserId())
                        .claim("cloudt_tl", authenticationToken.getTerminal())
                        .claim("cloudt_ut", ObjectUtil.defaultIfNull(userDetails.getUser().getUserType(), ""))
                        .build();
            }
            // 只能取得username
            return OidcUserInfo.builder().subject(authorization.getPrincipalName()).build();
        };
    }

    /**
     * Setter injection keeps the constructor free of arguments, so the resolver can be created
     * there.
     */
    @Autowired
    public void setLoginFilterCustomizers(ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers) {
        // Stored only; the customizers are looked up later, when the login chain is built.
        this.loginFilterCustomizers = loginFilterCustomizers;
    }

    @Autowired
    public void setAuth2AuthorizeUserVerifiers(ObjectProvider<OAuth2AuthorizationCodeUserVerifier> auth2AuthorizeUserVerifiers) {
        // Read when the endpoints chain applies the user configurer.
        this.auth2AuthorizeUserVerifiers = auth2AuthorizeUserVerifiers;
    }

    @Autowired
    public void setRedisHelper(RedisHelper redisHelper) {
        // Must be set before either filter chain is built, because both chains use it.
        this.redisHelper = redisHelper;
    }

    @Autowired
    public void setUserDetailManager(UserDetailManager userDetailManager) {
        // Read only by the remember-me setup in defaultSecurityFilterChain.
        this.userDetailManager = userDetailManager;
    }
}
