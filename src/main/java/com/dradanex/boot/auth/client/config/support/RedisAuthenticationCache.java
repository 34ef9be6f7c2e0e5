package com.dradanex.boot.auth.client.config.support;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.time.Duration;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.lang.NonNull;

/**
 * 基于Redis的认证信息缓存：用户信息以token为key
 */
public class RedisAuthenticationCache implements AuthenticationCache {

    private static final String KEY_TOKEN = "cloudt:auth:token:";
    private static final String KEY_ATTRIBUTE = "cloudt:auth:attr:";

    private final RedisTemplate<Object, Object> redisTemplate;

    public RedisAuthenticationCache(RedisTemplate<Object, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void setUserDetail(@NonNull String token, @NonNull GeneralUserDetails userDetail, Duration ttl) {
        set(KEY_TOKEN + token, userDetail, ttl);
    }

    @Override
    public GeneralUserDetails getUserDetail(@NonNull String token) {
        return (GeneralUserDetails) redisTemplate.opsForValue().get(KEY_TOKEN + token);
    }

    @Override
    public void removeUserDetail(@NonNull String token) {
        redisTemplate.delete(KEY_TOKEN + token);
    }

    @Override
    public void expireAt(@NonNull String token, Duration ttl) {
        redisTemplate.expire(KEY_TOKEN + token, ttl);
    }

    @Override
    public boolean exists(@NonNull String token) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(KEY_TOKEN + token));
    }

    @Override
    public void setAttribute(@NonNull String name, @NonNull Object value, Duration ttl) {
        set(KEY_ATTRIBUTE + name, value, ttl);
    }

    @Override
    public Object getAttribute(@NonNull String name) {
        return redisTemplate.opsForValue().get(KEY_ATTRIBUTE + name);
    }

    @Override
    public void removeAttribute(@NonNull String name) {
        redisTemplate.delete(KEY_ATTRIBUTE + name);
    }

    @Override
    public void expireAttributeAt(@NonNull String name, Duration ttl) {
        redisTemplate.expire(KEY_ATTRIBUTE + name, ttl);
    }

    @Override
    public boolean existsAttribute(@NonNull String name) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(KEY_ATTRIBUTE + name));
    }

    private void set(String key, Object value, Duration ttl) {
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            redisTemplate.opsForValue().set(key, value);
        } else {
            redisTemplate.opsForValue().set(key, value, ttl);
        }
    }
}
