package com.dradanex.boot.auth.sso.configurer;

import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.sso.SsoProvider;
import com.dradanex.boot.auth.sso.configurer.filter.CloudtSsoFilter;
import com.dradanex.boot.auth.sso.impl.CookieTicketResolver;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.util.StringUtils;

/**
 * 单点登录配置：配置了单点登录的认证地址或注销地址时加入{@link CloudtSsoFilter}
 */
public class SsoFilterConfigurer extends AbstractHttpConfigurer<SsoFilterConfigurer, HttpSecurity> {

    private final AuthorizationSdkProperties sdkProperties;

    private SsoProvider ssoProvider;

    public SsoFilterConfigurer(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    public SsoFilterConfigurer setSsoProvider(SsoProvider ssoProvider) {
        this.ssoProvider = ssoProvider;
        return this;
    }

    @Override
    public void configure(HttpSecurity http) {
        AuthorizationSdkProperties.Sso sso = sdkProperties == null ? null : sdkProperties.getSso();
        if (sso == null || (!StringUtils.hasText(sso.getAuthorizeEndpoint())
                && !StringUtils.hasText(sso.getAuthorizeRevokeEndpoint()))) {
            return;
        }
        CloudtSsoFilter filter = new CloudtSsoFilter(sdkProperties);
        filter.setSsoProvider(ssoProvider);
        filter.setTicketResolver(new CookieTicketResolver(sdkProperties));
        http.addFilterBefore(filter, AnonymousAuthenticationFilter.class);
    }
}
