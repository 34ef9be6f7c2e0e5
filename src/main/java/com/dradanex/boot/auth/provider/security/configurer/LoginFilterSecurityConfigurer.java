package com.dradanex.boot.auth.provider.security.configurer;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.security.configurer.support.LoginFilterCustomizer;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.CustomGrantAuthenticationFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.SecurityContextRepository;

/**
 * 登录配置：以容器中的各登录方式（{@link AbstractCustomAuthenticationProvider}）构建登录过滤器
 * {@link CustomGrantAuthenticationFilter}（POST /oauth/login，参数login_type选择登录方式）
 *
 * @param <H> HttpSecurityBuilder
 */
public class LoginFilterSecurityConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<LoginFilterSecurityConfigurer<H>, H> {
    private static final Logger log = LogManager.getLogger(LoginFilterSecurityConfigurer.class);

    private final ObjectProvider<LoginFilterCustomizer<H>> customizers;
    private AuthenticationSuccessHandler successHandler;
    private AuthenticationFailureHandler failureHandler;

    public LoginFilterSecurityConfigurer(ObjectProvider<LoginFilterCustomizer<H>> customizers) {
        this.customizers = customizers;
    }

    public LoginFilterSecurityConfigurer<H> successHandler(AuthenticationSuccessHandler successHandler) {
        this.successHandler = successHandler;
        return this;
    }

    public LoginFilterSecurityConfigurer<H> failureHandler(AuthenticationFailureHandler failureHandler) {
        this.failureHandler = failureHandler;
        return this;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void configure(H http) throws Exception {
        ApplicationContext context = http.getSharedObject(ApplicationContext.class);
        CustomGrantAuthenticationFilter filter = new CustomGrantAuthenticationFilter();

        List<AuthenticationProvider> providers = new ArrayList<>();
        for (AbstractCustomAuthenticationProvider provider : context.getBeanProvider(AbstractCustomAuthenticationProvider.class)) {
            Class<? extends AbstractCustomAuthenticationToken> tokenType = provider.getAuthenticationTokenType();
            filter.addAuthenticationTokenConvert(tokenType.getDeclaredConstructor().newInstance());
            providers.add(provider);
            log.debug("登录方式：{}", tokenType.getSimpleName());
        }
        filter.setAuthenticationManager(new ProviderManager(providers));
        if (successHandler != null) {
            filter.setAuthenticationSuccessHandler(successHandler);
        }
        if (failureHandler != null) {
            filter.setAuthenticationFailureHandler(failureHandler);
        }
        RememberMeServices rememberMeServices = http.getSharedObject(RememberMeServices.class);
        if (rememberMeServices != null) {
            filter.setRememberMeServices(rememberMeServices);
        }
        SessionAuthenticationStrategy sessionAuthenticationStrategy = http.getSharedObject(SessionAuthenticationStrategy.class);
        if (sessionAuthenticationStrategy != null) {
            filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);
        }
        SecurityContextRepository securityContextRepository = http.getSharedObject(SecurityContextRepository.class);
        if (securityContextRepository != null) {
            filter.setSecurityContextRepository(securityContextRepository);
        }
        if (customizers != null) {
            customizers.orderedStream().forEach(customizer -> customizer.customize(filter, http));
        }
        http.addFilterBefore(postProcess(filter), UsernamePasswordAuthenticationFilter.class);
    }
}
