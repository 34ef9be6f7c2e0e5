package com.dradanex.boot.auth.client.config.security.resolver.impl;

import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;

/**
 * 默认的token解析：请求头Authorization中的Bearer token，其次为参数access_token
 */
public class DefaultBearerTokenResolver implements BearerTokenResolver {

    private static final String PREFIX = "bearer ";

    @Override
    public String resolve(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (StringUtils.hasText(authorization) && authorization.length() > PREFIX.length()
                && authorization.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return authorization.substring(PREFIX.length()).trim();
        }
        String token = request.getParameter("access_token");
        return StringUtils.hasText(token) ? token : null;
    }
}
