package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.provider.config.properties.Sso2Properties;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.common.SsoUserInfoConvert;
import com.dradanex.boot.auth.provider.sso2.common.TicketProvider;
import com.dradanex.boot.auth.provider.sso2.controller.SsoClientSupportController;
import com.dradanex.boot.auth.provider.sso2.controller.SsoSupportController;
import com.dradanex.boot.auth.provider.sso2.controller.SsoUnifyClientSupportController;
import com.dradanex.boot.auth.provider.sso2.support.SsoClientSupportProvider;
import com.dradanex.boot.auth.provider.sso2.support.SsoServerSupportProvider;
import com.dradanex.boot.auth.provider.sso2.support.SsoUnifyClientSupportProvider;
import com.dradanex.boot.auth.provider.sso2.support.convert.JwtSsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.support.convert.LdapSsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.support.convert.OidcSsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.support.convert.TicketSsoAuthenticationConvert;
import com.dradanex.boot.auth.provider.sso2.support.impl.DefaultSsoClientSupportProvider;
import com.dradanex.boot.auth.provider.sso2.support.impl.DefaultSsoServerSupportProvider;
import com.dradanex.boot.auth.provider.sso2.support.impl.DefaultTicketProvider;
import com.dradanex.boot.auth.provider.sso2.support.impl.SsoUnifyClientSupportProviderImpl;
import com.dradanex.boot.redis.util.RedisUtils;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 单点登录（第二版）：票据服务端（/oauth/sso/v2/ticket）、票据换取token（/oauth/sso/v2/ticket2Token）、
 * 统一认证客户端（/oauth/sso/v2/auth，JWT、LDAP、OIDC、票据等外部认证）
 */
@EnableConfigurationProperties(Sso2Properties.class)
class Sso2Config {

    @Bean
    @ConditionalOnMissingBean
    TicketProvider ticketProvider(RedisUtils redisUtils, Sso2Properties sso2Properties) {
        return new DefaultTicketProvider(redisUtils, sso2Properties);
    }

    @Bean
    @ConditionalOnMissingBean
    SsoServerSupportProvider ssoServerSupportProvider(Sso2Properties sso2Properties, TicketProvider ticketProvider,
                                                      ObjectProvider<SsoUserInfoConvert<?>> userInfoConverts,
                                                      AuthorizationSdkProperties sdkProperties) {
        return new DefaultSsoServerSupportProvider(sso2Properties, ticketProvider,
                userInfoConverts.orderedStream().collect(Collectors.toList()), sdkProperties);
    }

    /**
     * 生成票据的接口，由服务端支持实现
     */
    @Bean
    SsoSupportController ssoSupportController(SsoServerSupportProvider ssoServerSupportProvider) {
        return new SsoSupportController(ssoServerSupportProvider::generateTicket);
    }

    @Bean
    @ConditionalOnMissingBean
    SsoClientSupportProvider ssoClientSupportProvider(TicketProvider ticketProvider, AuthenticationCache authenticationCache,
                                                      InternalAuthenticationGranter internalAuthenticationGranter) {
        return new DefaultSsoClientSupportProvider(ticketProvider, authenticationCache, internalAuthenticationGranter);
    }

    @Bean
    SsoClientSupportController ssoClientSupportController(SsoClientSupportProvider ssoClientSupportProvider) {
        return new SsoClientSupportController(ssoClientSupportProvider);
    }

    @Bean
    JwtSsoAuthenticationConvert jwtSsoAuthenticationConvert() {
        return new JwtSsoAuthenticationConvert();
    }

    @Bean
    LdapSsoAuthenticationConvert ldapSsoAuthenticationConvert() {
        return new LdapSsoAuthenticationConvert();
    }

    @Bean
    OidcSsoAuthenticationConvert oidcSsoAuthenticationConvert() {
        return new OidcSsoAuthenticationConvert();
    }

    @Bean
    TicketSsoAuthenticationConvert ticketSsoAuthenticationConvert() {
        return new TicketSsoAuthenticationConvert();
    }

    @Bean
    @ConditionalOnMissingBean
    SsoUnifyClientSupportProvider ssoUnifyClientSupportProvider(Sso2Properties sso2Properties,
                                                                InternalAuthenticationGranter internalAuthenticationGranter,
                                                                ObjectProvider<SsoAuthenticationConvert> authenticationConverts) {
        return new SsoUnifyClientSupportProviderImpl(sso2Properties, internalAuthenticationGranter,
                authenticationConverts.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    SsoUnifyClientSupportController ssoUnifyClientSupportController(SsoUnifyClientSupportProvider ssoUnifyClientSupportProvider) {
        return new SsoUnifyClientSupportController(ssoUnifyClientSupportProvider);
    }
}
