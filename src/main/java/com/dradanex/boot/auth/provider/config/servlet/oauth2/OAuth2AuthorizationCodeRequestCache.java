package com.dradanex.boot.auth.provider.config.servlet.oauth2;

import java.time.Duration;

import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;

/**
 * 授权码请求的缓存：未认证的授权请求按请求唯一标识缓存，登录后据此继续授权
 */
public interface OAuth2AuthorizationCodeRequestCache {

    /**
     * 缓存授权码请求
     *
     * @param reqId   请求唯一标识
     * @param request 授权码请求
     * @param ttl     有效期
     */
    void setAuthenticationToken(String reqId, OAuth2AuthorizationCodeRequestAuthenticationToken request, Duration ttl);

    /**
     * 获取缓存的授权码请求
     *
     * @param reqId 请求唯一标识
     * @return 授权码请求，不存在时为null
     */
    OAuth2AuthorizationCodeRequestAuthenticationToken getAuthenticationToken(String reqId);

    /**
     * 移除缓存的授权码请求
     *
     * @param reqId 请求唯一标识
     */
    void removeAuthenticationToken(String reqId);
}
