/*
 * Installs bearer-token authentication into a Spring Security filter chain. init asserts that
 * AuthorizationProperties is present, stores it as a shared object and runs every customizer's
 * init. configure then adds the bearer-token filter and provider, optionally adds a token renewal
 * filter, and finally runs every customizer's configure. The fluent setters only take effect if
 * they are called before configure, which reads the fields once. The entry point and resolver are
 * optional, and defaults fill the gaps.
 */
package com.dradanex.boot.auth.client.config.security.configurer;

import com.dradanex.boot.auth.client.common.UserValidator;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.security.configurer.filter.AccessTokenRenewalFilter;
import com.dradanex.boot.auth.client.config.security.configurer.filter.BearerTokenAuthenticationFilter;
import com.dradanex.boot.auth.client.config.security.configurer.provider.BearerTokenAuthenticationProvider;
import com.dradanex.boot.auth.client.config.security.handler.DefaultAuthenticationEntryPointHandler;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.util.Assert;

/**
 * 资源服务器
 *
 * @see org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer.JwtConfigurer
 */
public class DefaultAuthorizationConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<DefaultAuthorizationConfigurer<H>, H> {
    private static final Logger log = LogManager.getLogger(DefaultAuthorizationConfigurer.class);
    private final AuthorizationProperties authorizationProperties;
    private final AuthenticationCache authenticationCache;
    private final JwtDecoder jwtDecoder;
    /**
     * ObjectProvider is iterated once in init and again in configure, each time over all matching
     * beans. When no customizer bean exists the loops simply do nothing.
     */
    private final ObjectProvider<AuthorizationConfigurerCustomizer> authorizationConfigurerCustomizer;
    /**
     * May stay null until configure. addBearerTokenAuthenticationFilter then replaces a null value
     * with a DefaultAuthenticationEntryPointHandler built from the login page, so the field is
     * non-null afterwards.
     */
    private AuthenticationEntryPoint authenticationEntryPoint;

    public DefaultAuthorizationConfigurer(AuthorizationProperties authorizationProperties,
                                          AuthenticationCache authenticationCache,
                                          JwtDecoder jwtDecoder,
                                          ObjectProvider<AuthorizationConfigurerCustomizer> authorizationConfigurerCustomizer) {
        this.authorizationProperties = authorizationProperties;
        this.authenticationCache = authenticationCache;
        this.jwtDecoder = jwtDecoder;
        this.authorizationConfigurerCustomizer = authorizationConfigurerCustomizer;
    }

    /**
     * Only read when the Spring resource-server token class is on the classpath. There, false
     * means this configurer adds no filter or provider of its own.
     */
    private boolean needBearerTokenAuthenticationFilter = false;
    /**
     * Turning this on is not enough by itself: renewal is also skipped when authenticationCache is
     * null.
     */
    private boolean autoRenewalToken = false;
    private BearerTokenResolver bearerTokenResolver;
    private UserValidator userValidator;

    @Override
    public void init(H http) throws Exception {
        // Assert.notNull throws IllegalArgumentException, so building the chain fails early rather
        // than failing later when getLoginPage is called.
        Assert.notNull(authorizationProperties, "AuthorizationProperties为空");
        // Publishing the properties as a shared object lets other configurers on the same builder
        // fetch them with getSharedObject.
        http.setSharedObject(AuthorizationProperties.class, this.authorizationProperties);

        if (authorizationConfigurerCustomizer != null) {
            for (AuthorizationConfigurerCustomizer customizer : authorizationConfigurerCustomizer) {
                customizer.init(http);
            }
        }

        super.init(http);
    }

    @Override
    public void configure(H http) throws Exception {
        //1.添加BearerTokenAuthenticationFilter过滤器
        addBearerTokenAuthenticationFilter(http);

        //2.AccessTokenRenewalFilter过滤器自动续期
        if (this.autoRenewalToken){
            // This runs after step 1, so the bearer filter is already registered when the renewal
            // filter is placed.
            addAccessTokenRenewalFilter(http);
        }

        //3.自定义配置
        if (this.authorizationConfigurerCustomizer != null) {
            for (AuthorizationConfigurerCustomizer customizer : this.authorizationConfigurerCustomizer) {
                customizer.configure(http);
            }
        }

        super.configure(http);
    }

    /**
     * Like the other setters, this returns this for chaining and must be called before configure
     * reads the value.
     */
    public DefaultAuthorizationConfigurer<H> needBearerTokenAuthenticationFilter(boolean needBearerTokenAuthenticationFilter) {
        this.needBearerTokenAuthenticationFilter = needBearerTokenAuthenticationFilter;
        return this;
    }

    public DefaultAuthorizationConfigurer<H> autoRenewalToken(boolean autoRenewalToken) {
        this.autoRenewalToken = autoRenewalToken;
        return this;
    }

    public DefaultAuthorizationConfigurer<H> authenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
        return this;
    }
    public DefaultAuthorizationConfigurer<H> bearerTokenResolver(BearerTokenResolver bearerTokenResolver) {
        this.bearerTokenResolver = bearerTokenResolver;
        return this;
    }

    public DefaultAuthorizationConfigurer<H> userValidator(UserValidator userValidator){
        this.userValidator = userValidator;
        return this;
    }

    private void addAccessTokenRenewalFilter(H http) {
        // When no cache is available the method returns quietly, so autoRenewalToken true adds
        // nothing.
        if(this.authenticationCache == null){
            return;
        }
        AccessTokenRenewalFilter filter = new AccessTokenRenewalFilter(
                this.authorizationProperties,
                this.authenticationCache,
                this.jwtDecoder);
        // Resolver and validator are only passed on when set; otherwise the filter is left as
        // constructed.
        if(this.bearerTokenResolver != null){
            filter.setBearerTokenResolver(this.bearerTokenResolver);
        }
        if (this.userValidator != null){
            filter.setUserValidator(this.userValidator);
        }
        // Placing the filter after AuthorizationFilter means it runs only once the access decision
        // has let the request through.
        http.addFilterAfter(filter, AuthorizationFilter.class);
    }

    private void addBearerTokenAuthenticationFilter(H http) {
        try {
            // This is a classpath probe. If the class loads and the flag is false, the method
            // returns. If it is absent, the ClassNotFoundException is swallowed and the custom
            // filter is added unconditionally.
            Class.forName("org.springframework.security.oauth2.server.resource.BearerTokenAuthenticationToken");
            log.debug("已存在BearerTokenAuthenticationFilter");
            if(!this.needBearerTokenAuthenticationFilter){
                return;
            }
        } catch (Exception ignored) {
        }
        // The manager comes from the builder's shared objects at configure time and is handed
        // straight to the filter.
        AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManager.class);

        //BearerTokenAuthenticationProvider 校验
        BearerTokenAuthenticationFilter filter = new BearerTokenAuthenticationFilter(authenticationManager);
        if (this.bearerTokenResolver != null) {
            filter.setBearerTokenResolver(this.bearerTokenResolver);
        }
        if (this.authenticationEntryPoint == null){
            this.authenticationEntryPoint = new DefaultAuthenticationEntryPointHandler(this.authorizationProperties.getLoginPage());
        }
        filter.setAuthenticationEntryPoint(this.authenticationEntryPoint);
        // Running before AnonymousAuthenticationFilter lets a valid bearer token populate the
        // security context before an anonymous token would fill it.
        http.addFilterBefore(filter, AnonymousAuthenticationFilter.class);

        SecurityContextRepository securityContextRepository = http.getSharedObject(SecurityContextRepository.class);
        if (securityContextRepository != null) {
            // The repository is set after registration, which works because the same filter
            // instance is mutated; without one, the filter's own default is kept.
            filter.setSecurityContextRepository(securityContextRepository);
        }

        BearerTokenAuthenticationProvider authenticationProvider = new BearerTokenAuthenticationProvider();
        // postProcess passes the provider through the builder's object post-processor before it is
        // registered as an authentication provider.
        http.authenticationProvider((AuthenticationProvider) postProcess(authenticationProvider));
    }
}
