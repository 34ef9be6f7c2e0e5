package com.dradanex.boot.auth.client.config.security.configurer.filter;

import com.dradanex.boot.auth.BearerTokenAuthenticationToken;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.security.resolver.impl.DefaultBearerTokenResolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 从请求中解析Bearer token并认证
 */
public class BearerTokenAuthenticationFilter extends AbstractAuthorizationFilter<BearerTokenAuthenticationToken> {

    private BearerTokenResolver bearerTokenResolver = new DefaultBearerTokenResolver();

    public BearerTokenAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    @Override
    protected BearerTokenAuthenticationToken obtain(HttpServletRequest request) throws AuthenticationException {
        String token = bearerTokenResolver.resolve(request);
        return StringUtils.hasText(token) ? new BearerTokenAuthenticationToken(token) : null;
    }

    public void setBearerTokenResolver(@NonNull BearerTokenResolver bearerTokenResolver) {
        this.bearerTokenResolver = bearerTokenResolver;
    }
}
