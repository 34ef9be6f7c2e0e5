package com.dradanex.boot.auth.cas.config;

import com.dradanex.boot.auth.cas.AuthorizeCacheable;
import com.dradanex.boot.auth.cas.UserSourceProvider;
import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.cas.provider.impl.DefaultOAuth2ClientTemplate;
import com.dradanex.boot.auth.cas.task.AutoRefreshClientTokenTask;
import com.dradanex.boot.auth.cas.task.AutoSyncUserTask;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 统一身份认证客户端配置：OAuth2客户端，定时刷新客户端token、向认证中心同步用户
 */
@ConditionalOnProperty(prefix = "elitesland.authorization.sdk.cas-client", name = "enabled", havingValue = "true")
public class CasClientConfig implements SchedulingConfigurer {

    private final AuthorizationSdkProperties sdkProperties;
    private final ObjectProvider<OAuth2ClientTemplate> oAuth2ClientTemplateProvider;
    private final ObjectProvider<UserSourceProvider> userSourceProvider;

    public CasClientConfig(AuthorizationSdkProperties sdkProperties,
                           ObjectProvider<OAuth2ClientTemplate> oAuth2ClientTemplateProvider,
                           ObjectProvider<UserSourceProvider> userSourceProvider) {
        this.sdkProperties = sdkProperties;
        this.oAuth2ClientTemplateProvider = oAuth2ClientTemplateProvider;
        this.userSourceProvider = userSourceProvider;
    }

    @Bean
    @ConditionalOnMissingBean
    public OAuth2ClientTemplate oAuth2ClientTemplate(ObjectProvider<AuthorizeCacheable> authorizeCacheable,
                                                     ObjectProvider<UniqueRequestResolver> uniqueRequestResolver) {
        DefaultOAuth2ClientTemplate template = new DefaultOAuth2ClientTemplate(sdkProperties, authorizeCacheable.getIfAvailable());
        uniqueRequestResolver.ifAvailable(template::setUniqueRequestResolver);
        return template;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        AuthorizationSdkProperties.CasClient casClient = sdkProperties.getCasClient();
        taskRegistrar.addFixedRateTask(new AutoRefreshClientTokenTask(oAuth2ClientTemplateProvider.getObject()),
                casClient.getClientTokenRefreshInterval().toMillis());

        UserSourceProvider provider = userSourceProvider.getIfAvailable();
        if (provider != null) {
            taskRegistrar.addFixedDelayTask(new AutoSyncUserTask(sdkProperties.getAuthServer(), provider),
                    casClient.getSyncUserInterval().toMillis());
        }
    }
}
