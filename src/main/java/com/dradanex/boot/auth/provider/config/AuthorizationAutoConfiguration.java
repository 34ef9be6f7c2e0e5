/*
 * Spring auto-configuration for the authorization provider side. It is active when the property
 * elitesland.authorization.enabled is absent or equals "true". Beans form a chain: the RSA key,
 * the JWT customizer and the TokenPropertiesProvider feed tokenGenerator. That generator and the
 * UserDetailManager feed the internal granter. The granter, the AuthenticationCache and an
 * optional logout handler feed the AuthenticationService behind LoginController. Two imported
 * nested configurations add a login-log callback and a session listener under their own
 * conditions. The constructor runs first and rejects a missing authentication type before any bean
 * here is created.
 */
package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.CloudtAuthorizationCacheAutoConfiguration;
import com.dradanex.boot.auth.client.config.CloudtAuthorizationClientAutoConfiguration;
import com.dradanex.boot.auth.config.AuthorizationSdkAutoConfiguration;
import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.AuthenticationService;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.boot.auth.provider.config.servlet.ServletOAuth2ServerConfig;
import com.dradanex.boot.auth.provider.config.servlet.ServletSingleConfig;
import com.dradanex.boot.auth.provider.controller.LoginController;
import com.dradanex.boot.auth.provider.provider.CloudtTokenCustomizer;
import com.dradanex.boot.auth.provider.provider.DefaultTokenPropertiesProvider;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;
import com.dradanex.boot.auth.provider.security.generator.token.JwtTokenGenerator;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.auth.provider.security.grant.CredentialCheckable;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.security.handler.CacheUserAuthenticationCallable;
import com.dradanex.boot.auth.provider.security.handler.LoginLogHandler;
import com.dradanex.boot.auth.provider.security.handler.LogoutRedirectHandler;
import com.dradanex.boot.auth.provider.security.impl.DefaultAuthenticationCheckServiceImpl;
import com.dradanex.boot.auth.provider.security.impl.DefaultAuthenticationService;
import com.dradanex.boot.auth.provider.security.listener.HttpSessionHolder;
import com.dradanex.boot.auth.provider.security.listener.SessionEventApplicationListener;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.queue.LogEvent;
import com.dradanex.boot.tenant.client.CloudtTenantClientAutoConfiguration;
import com.dradanex.boot.util.JwtUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.lmax.disruptor.RingBuffer;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.session.SessionProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.util.Assert;

/**
 * <p>授权中心服务，代替在其它模块进行自动配置，使内容更加清晰明了，可通过配置属性 "elitesland.authorization.enabled" 开关</p>
 *
 */
@ConditionalOnProperty(name = "elitesland.authorization.enabled", havingValue = "true", matchIfMissing = true)
@EnableWebSecurity(debug = false)
@Import({ServletSingleConfig.class, ServletOAuth2ServerConfig.class,
        SystemConfig.class, SsoConfig.class, Sso2Config.class, LdapConfig.class, CloudtCasClientConfig.class,
        AuthorizationAutoConfiguration.LoginLogConfig.class, AuthorizationAutoConfiguration.HttpSessionConfig.class})
@AutoConfigureAfter({CloudtAuthorizationCacheAutoConfiguration.class, CloudtAuthorizationClientAutoConfiguration.class,
        AuthorizationSdkAutoConfiguration.class, CloudtTenantClientAutoConfiguration.class})
public class AuthorizationAutoConfiguration {
    // Static so the nested LoginLogConfig can log through the same logger.
    private static final Logger log = LoggerFactory.getLogger(AuthorizationAutoConfiguration.class);

    // Shared by tokenPropertiesProviderDefault and authenticationCallableCacheUser, which both
    // pass it into the objects they build.
    private final AuthorizationProperties authorizationProperties;

    public AuthorizationAutoConfiguration(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
        // Assert.notNull throws IllegalArgumentException when no type is configured, which fails
        // creation of this configuration and so stops context startup.
        Assert.notNull(authorizationProperties.getType(), "未知服务认证方式");
        log.info("服务认证方式：{}", authorizationProperties.getType());
    }

    // Registered only when the application defines no TokenPropertiesProvider of its own.
    // Whichever bean wins is the one injected into tokenGenerator and
    // authenticationCallableCacheUser.
    @Bean
    @ConditionalOnMissingBean
    TokenPropertiesProvider tokenPropertiesProviderDefault() {
        return new DefaultTokenPropertiesProvider(authorizationProperties);
    }

    // Unconditional customizer built from the provider properties; tokenGenerator receives an
    // OAuth2TokenCustomizer<JwtEncodingContext> by type, so a second bean of that type would leave
    // the injection ambiguous.
    @Bean
    OAuth2TokenCustomizer<JwtEncodingContext> jwtCustomizerCloudt(
            AuthorizationProviderProperties authorizationProviderProperties) {
        return new CloudtTokenCustomizer(authorizationProviderProperties);
    }

    // Builds the JwtEncoder from the injected RSA key through JwtUtil. It wraps the encoder in a
    // JwtTokenGenerator that also reads token settings from the TokenPropertiesProvider.
    @Bean
    public TokenGenerator tokenGenerator(
            RSAKey rsaKey,
            OAuth2TokenCustomizer<JwtEncodingContext> jwtCustomizer,
            TokenPropertiesProvider tokenPropertiesProvider) {
        JwtEncoder jwtEncoder = JwtUtil.buildJwtEncoder(rsaKey);
        JwtTokenGenerator jwtTokenGenerator = new JwtTokenGenerator(jwtEncoder, tokenPropertiesProvider);
        // The customizer is attached by setter rather than constructor, so it must be set here
        // before the generator is returned and used.
        jwtTokenGenerator.setTokenCustomizer(jwtCustomizer);
        return jwtTokenGenerator;
    }

    // The granter combines user lookup through UserDetailManager with the token generator defined
    // above.
    @Bean
    InternalAuthenticationGranter internalAuthenticationGranter(
            UserDetailManager userDetailManager,
            TokenGenerator tokenGenerator) {
        InternalAuthenticationGranter granter = new InternalAuthenticationGranter(userDetailManager, tokenGenerator);
        // Hands the granter the same shared DelegateAuthenticationCallable instance that
        // authenticationService receives, so both work with one callable.
        granter.setDelegateAuthenticationCallable(DelegateAuthenticationCallable.getInstance());
        return granter;
    }

    // Callback built from both the client-side and provider-side property sets plus the cache and
    // token settings; it is one of possibly several AuthenticationCallable beans, alongside the
    // login-log one.
    @Bean
    AuthenticationCallable authenticationCallableCacheUser(
            AuthenticationCache authenticationCache,
            AuthorizationProviderProperties authorizationProviderProperties,
            TokenPropertiesProvider tokenPropertiesProvider) {
        return new CacheUserAuthenticationCallable(
                authorizationProperties, authorizationProviderProperties,
                authenticationCache, tokenPropertiesProvider);
    }

    // Default service, replaced by any application-defined AuthenticationService. Both handler and
    // granter are optional: when no such bean exists, null is passed to
    // DefaultAuthenticationService instead of failing startup.
    @Bean
    @ConditionalOnMissingBean
    AuthenticationService authenticationService(
            @Autowired(required = false) LogoutRedirectHandler logoutRedirectHandler,
            @Autowired(required = false) InternalAuthenticationGranter internalAuthenticationGranter,
            AuthenticationCache authenticationCache) {
        return new DefaultAuthenticationService(
                DelegateAuthenticationCallable.getInstance(),
                logoutRedirectHandler,
                internalAuthenticationGranter,
                authenticationCache);
    }

    // The login endpoints are registered only when some AuthenticationService bean exists, whether
    // the default above or a replacement.
    @Bean
    @ConditionalOnBean(AuthenticationService.class)
    LoginController loginSupportController(AuthenticationService authenticationService) {
        return new LoginController(authenticationService);
    }

    // Check service built from the provider properties and the shared AuthenticationCache.
    @Bean
    AuthenticationCheckService defaultAuthenticationCheckService(
            AuthorizationProviderProperties configProperties, AuthenticationCache authenticationCache) {
        return new DefaultAuthenticationCheckServiceImpl<>(configProperties, authenticationCache);
    }

    // The same holder type is both a bean and the servlet listener registered below.
    @Bean
    HttpSessionHolder httpSessionHolder() {
        return new HttpSessionHolder();
    }

    // Registers the HttpSessionHolder returned by httpSessionHolder() with the servlet container
    // so it receives listener callbacks; setEnabled(true) keeps the registration active.
    @Bean
    ServletListenerRegistrationBean<HttpSessionHolder> servletListenerRegistrationBeanHttpSession() {
        ServletListenerRegistrationBean<HttpSessionHolder> listenerRegistrationBean = new ServletListenerRegistrationBean();
        listenerRegistrationBean.setListener(this.httpSessionHolder());
        listenerRegistrationBean.setEnabled(true);
        return listenerRegistrationBean;
    }

    // Default policy that answers true for every token and user, so credential checks are always
    // requested. An application-defined CredentialCheckable bean replaces it.
    @Bean
    @ConditionalOnMissingBean
    CredentialCheckable credentialCheckable() {
        return new CredentialCheckable() {
            @Override
            public <T extends AbstractCustomAuthenticationToken<T>> boolean needCheck(T authenticationToken, GeneralUserDetails userDetails) {
                return true;
            }
        };
    }

    // Imported above but active only when the login-log property is exactly "true"; unlike the
    // outer switch, a missing property leaves it off. It requires a RingBuffer<LogEvent> bean to
    // be present.
    @ConditionalOnProperty(value = "elitesland.log.login-log.enabled", havingValue = "true")
    @EnableConfigurationProperties({LogProperties.class})
    static class LoginLogConfig {
        private final LogProperties logProperties;
        private final RingBuffer<LogEvent> ringBuffer;

        public LoginLogConfig(LogProperties logProperties, RingBuffer<LogEvent> ringBuffer) {
            this.logProperties = logProperties;
            this.ringBuffer = ringBuffer;
            log.info("启用登录日志纪录");
        }

        // Adapts login events to the log handler. Success passes the authentication with a null
        // exception, and failure passes a null authentication with the exception. The token, the
        // response and the failed authentication object are not forwarded.
        @Bean
        public AuthenticationCallable authenticationCallbackLoginLog(LoginLogHandler loginLogHandler) {
            return new AuthenticationCallable() {
                @Override
                public void onLogin(HttpServletRequest request, HttpServletResponse response, String token, Authentication authentication) throws IOException, ServletException {
                    loginLogHandler.loginLog(request, authentication, null);
                }

                @Override
                public void onLoginFailure(HttpServletRequest request, HttpServletResponse response, @NotNull Authentication authentication, @NotNull AuthenticationException exception) {
                    loginLogHandler.loginLog(request, null, exception);
                }
            };
        }

        // Handler built from the ring buffer and log properties captured in this configuration's
        // constructor.
        @Bean
        public LoginLogHandler loginLogHandler() {
            return new LoginLogHandler(ringBuffer, logProperties);
        }

    }

    // Active only when Spring Session's SessionRepositoryCustomizer class is on the classpath.
    @ConditionalOnClass({SessionRepositoryCustomizer.class})
    static class HttpSessionConfig {
        private final SessionProperties sessionProperties;

        public HttpSessionConfig(SessionProperties sessionProperties) {
            this.sessionProperties = sessionProperties;
        }

        // Listener bean registered only under that classpath condition, as part of this nested
        // configuration.
        @Bean
        SessionEventApplicationListener sessionEventApplicationListener() {
            return new SessionEventApplicationListener();
        }
    }
}
