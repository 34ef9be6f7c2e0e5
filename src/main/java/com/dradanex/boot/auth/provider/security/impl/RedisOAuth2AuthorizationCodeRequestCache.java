package com.dradanex.boot.auth.provider.security.impl;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;

/**
 * 基于Redis的授权码请求缓存
 */
public class RedisOAuth2AuthorizationCodeRequestCache implements OAuth2AuthorizationCodeRequestCache {

    private static final String KEY_PREFIX = "cloudt:auth:oauth2:codeRequest:";

    private final RedisHelper redisHelper;

    public RedisOAuth2AuthorizationCodeRequestCache(RedisHelper redisHelper) {
        this.redisHelper = redisHelper;
    }

    @Override
    public void setAuthenticationToken(String reqId, OAuth2AuthorizationCodeRequestAuthenticationToken request, Duration ttl) {
        redisHelper.execute(redisUtils -> redisUtils.set(KEY_PREFIX + reqId, request, ttl.toSeconds(), TimeUnit.SECONDS));
    }

    @Override
    public OAuth2AuthorizationCodeRequestAuthenticationToken getAuthenticationToken(String reqId) {
        return redisHelper.execute(redisUtils -> (OAuth2AuthorizationCodeRequestAuthenticationToken) redisUtils.get(KEY_PREFIX + reqId));
    }

    @Override
    public void removeAuthenticationToken(String reqId) {
        redisHelper.execute(redisUtils -> {
            redisUtils.del(KEY_PREFIX + reqId);
            return null;
        });
    }
}
