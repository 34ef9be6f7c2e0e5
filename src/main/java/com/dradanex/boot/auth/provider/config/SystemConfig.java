package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.common.AlipayAppProvider;
import com.dradanex.boot.auth.provider.common.WechatAppProvider;
import com.dradanex.boot.auth.provider.common.WecomAppProvider;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.boot.auth.provider.config.properties.LdapProperties;
import com.dradanex.boot.auth.provider.config.system.TenantProperties;
import com.dradanex.boot.auth.provider.provider.DefaultLoginSupportProvider;
import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;
import com.dradanex.boot.auth.provider.provider.alipay.AlipayTemplate;
import com.dradanex.boot.auth.provider.provider.alipay.AlipayTool;
import com.dradanex.boot.auth.provider.provider.wechat.WechatTemplate;
import com.dradanex.boot.auth.provider.provider.wechat.WechatTool;
import com.dradanex.boot.auth.provider.provider.wecom.WecomTemplate;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.boot.auth.provider.security.grant.account_pwd.AccountPasswordAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.alipay_minapp.AlipayMinappAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.email_pwd.EmailPasswordAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.ldap.LdapAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.mobile_sms.MobileSmsAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.password.UsernamePasswordAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.wechat_minapp.WechatMinAppAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.grant.wechat_phone.WechatPhoneAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.impl.TenantAuthenticationCheckServiceImpl;
import com.dradanex.boot.core.support.verifycode.common.VerifyCodeManager;
import com.dradanex.boot.core.support.verifycode.common.VerifyCodeSender;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.redis.util.RedisUtils;

import java.time.Duration;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 登录方式（各登录方式的认证提供者）、登录检查、登录支撑及微信、支付宝等第三方模板
 */
@EnableConfigurationProperties({AuthorizationProviderProperties.class, TenantProperties.class})
class SystemConfig {

    @Bean
    @ConditionalOnMissingBean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    @ConditionalOnMissingBean
    VerifyCodeManager verifyCodeManager(RedisUtils redisUtils, ObjectProvider<VerifyCodeSender> senders) {
        return new VerifyCodeManager(redisUtils, senders.orderedStream().collect(Collectors.toList()), Duration.ofMinutes(5));
    }

    @Bean
    @ConditionalOnMissingBean
    LoginSupportProvider loginSupportProvider(RedisHelper redisHelper, VerifyCodeManager verifyCodeManager) {
        return new DefaultLoginSupportProvider(redisHelper, verifyCodeManager);
    }

    @Bean
    @ConditionalOnBean(TenantClientProvider.class)
    AuthenticationCheckService<?> tenantAuthenticationCheckService(TenantProperties tenantProperties,
                                                                  TenantClientProvider tenantClientProvider) {
        return new TenantAuthenticationCheckServiceImpl<>(tenantProperties, tenantClientProvider);
    }

    @Bean
    AccountPasswordAuthenticationProvider accountPasswordAuthenticationProvider() {
        return new AccountPasswordAuthenticationProvider();
    }

    @Bean
    UsernamePasswordAuthenticationProvider usernamePasswordAuthenticationProvider() {
        return new UsernamePasswordAuthenticationProvider();
    }

    @Bean
    EmailPasswordAuthenticationProvider emailPasswordAuthenticationProvider() {
        return new EmailPasswordAuthenticationProvider();
    }

    @Bean
    MobileSmsAuthenticationProvider mobileSmsAuthenticationProvider() {
        return new MobileSmsAuthenticationProvider();
    }

    @Bean
    @ConditionalOnProperty(prefix = LdapProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true")
    LdapAuthenticationProvider ldapAuthenticationProvider() {
        return new LdapAuthenticationProvider();
    }

    @Bean
    @ConditionalOnBean(WechatAppProvider.class)
    WechatTemplate wechatTemplate(WechatAppProvider wechatAppProvider, RedisHelper redisHelper,
                                  AuthorizationProviderProperties providerProperties) {
        WechatTool.getInstance().setServerUrl(providerProperties.getWechat().getServerUrl());
        return new WechatTemplate(wechatAppProvider, redisHelper);
    }

    /**
     * 未绑定账号时提示“未绑定”（而非“账号或密码错误”）
     */
    @Bean
    @ConditionalOnBean(WechatAppProvider.class)
    WechatMinAppAuthenticationProvider wechatMinAppAuthenticationProvider() {
        WechatMinAppAuthenticationProvider provider = new WechatMinAppAuthenticationProvider();
        provider.setHideUserNotFoundExceptions(false);
        return provider;
    }

    @Bean
    @ConditionalOnBean(WechatAppProvider.class)
    WechatPhoneAuthenticationProvider wechatPhoneAuthenticationProvider() {
        return new WechatPhoneAuthenticationProvider();
    }

    @Bean
    @ConditionalOnBean(AlipayAppProvider.class)
    AlipayTemplate alipayTemplate(AlipayAppProvider alipayAppProvider, RedisHelper redisHelper,
                                  AuthorizationProviderProperties providerProperties) {
        AlipayTool.setServerUrl(providerProperties.getAlipay().getServerUrl());
        return new AlipayTemplate(alipayAppProvider, redisHelper);
    }

    @Bean
    @ConditionalOnBean(AlipayAppProvider.class)
    AlipayMinappAuthenticationProvider alipayMinappAuthenticationProvider() {
        AlipayMinappAuthenticationProvider provider = new AlipayMinappAuthenticationProvider();
        provider.setHideUserNotFoundExceptions(false);
        return provider;
    }

    @Bean
    @ConditionalOnBean(WecomAppProvider.class)
    WecomTemplate wecomTemplate(WecomAppProvider wecomAppProvider, RedisHelper redisHelper) {
        return new WecomTemplate(wecomAppProvider, redisHelper);
    }
}
