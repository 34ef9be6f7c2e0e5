package com.dradanex.boot.security.config;

import com.dradanex.boot.auth.client.config.security.configurer.AuthorizationConfigurerCustomizer;

import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;

/**
 * 接口权限校验加入认证客户端的安全过滤链：在URL授权之后按权限元数据校验角色
 */
public class PermissionAuthorizationConfigurerCustomizer implements AuthorizationConfigurerCustomizer {

    private final FilterInvocationSecurityMetadataSource securityMetadataSource;
    private final AccessDecisionManager accessDecisionManager;

    public PermissionAuthorizationConfigurerCustomizer(FilterInvocationSecurityMetadataSource securityMetadataSource,
                                                       AccessDecisionManager accessDecisionManager) {
        this.securityMetadataSource = securityMetadataSource;
        this.accessDecisionManager = accessDecisionManager;
    }

    @Override
    public <H extends HttpSecurityBuilder<H>> void init(H http) {
    }

    @Override
    public <H extends HttpSecurityBuilder<H>> void configure(H http) {
        FilterSecurityInterceptor interceptor = new FilterSecurityInterceptor();
        interceptor.setSecurityMetadataSource(securityMetadataSource);
        interceptor.setAccessDecisionManager(accessDecisionManager);
        interceptor.setAuthenticationManager(http.getSharedObject(AuthenticationManager.class));
        // 与URL授权的FilterSecurityInterceptor共用“已执行”标记，需关闭
        interceptor.setObserveOncePerRequest(false);
        http.addFilterAfter(interceptor, FilterSecurityInterceptor.class);
    }
}
