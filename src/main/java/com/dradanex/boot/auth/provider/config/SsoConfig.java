package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;
import com.dradanex.boot.auth.provider.security.generator.ticket.RedisTicketGenerator;
import com.dradanex.boot.auth.provider.security.generator.ticket.TicketGenerator;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.auth.provider.security.handler.sso.SsoTicketAuthenticationCallable;
import com.dradanex.boot.auth.provider.sso.SsoLoginSupportController;
import com.dradanex.boot.auth.provider.sso.SsoLoginSupportProvider;
import com.dradanex.boot.auth.provider.sso.impl.CloudtSsoProviderImpl;
import com.dradanex.boot.auth.provider.sso.impl.DefaultSsoLoginSupportProvider;
import com.dradanex.boot.auth.sso.SsoProvider;
import com.dradanex.boot.auth.sso.impl.CookieTicketResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 单点登录：票据服务（生成票据、票据换取用户信息）、登录时写入票据cookie及注销时注销票据、以票据登录（{@link SsoProvider}）
 */
class SsoConfig {

    @Bean
    @ConditionalOnMissingBean
    TicketGenerator ticketGenerator(RedisHelper redisHelper, TokenPropertiesProvider tokenPropertiesProvider) {
        return new RedisTicketGenerator(redisHelper, tokenPropertiesProvider);
    }

    @Bean
    @ConditionalOnMissingBean
    SsoLoginSupportProvider ssoLoginSupportProvider(UserDetailManager userDetailManager, TicketGenerator ticketGenerator) {
        return new DefaultSsoLoginSupportProvider(userDetailManager, ticketGenerator);
    }

    @Bean
    SsoLoginSupportController ssoLoginSupportController(SsoLoginSupportProvider ssoLoginSupportProvider) {
        return new SsoLoginSupportController(ssoLoginSupportProvider);
    }

    @Bean
    SsoTicketAuthenticationCallable ssoTicketAuthenticationCallable(AuthorizationSdkProperties sdkProperties,
                                                                    TicketGenerator ticketGenerator) {
        return new SsoTicketAuthenticationCallable(sdkProperties, ticketGenerator, new CookieTicketResolver(sdkProperties));
    }

    @Bean
    @ConditionalOnMissingBean
    SsoProvider ssoProvider(TokenGenerator tokenGenerator, AuthenticationCache authenticationCache,
                            UserDetailManager userDetailManager, RedisHelper redisHelper,
                            AuthorizationSdkProperties sdkProperties) {
        CloudtSsoProviderImpl provider = new CloudtSsoProviderImpl(tokenGenerator, authenticationCache, userDetailManager, redisHelper);
        provider.setSdkProperties(sdkProperties);
        provider.setAuthenticationCallable(DelegateAuthenticationCallable.getInstance());
        return provider;
    }
}
