/*
 * Routes an authentication request by type code to a provider found through ServiceLoader and
 * caches results in Redis. Each authenticate overload looks the provider up by its code and
 * rejects an unknown code. The JSON overload parses the parameters into that provider's property
 * type, while the object overload checks that the object's class fits it. Both then go through
 * execAuth. When the property carries a non-blank key, execAuth returns a cached result if there
 * is one; otherwise it calls the provider and stores the result for its TTL. The provider list is
 * loaded on first use and reused by every later call.
 */
package com.dradanex.boot.auth.factory.common;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.param.CodeNameParam;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 认证客户端入口，通过ServiceLoader加载认证客户端并执行认证
 */
public class AuthClientHolder {
    private static final Logger logger = LoggerFactory.getLogger(AuthClientHolder.class);
    /**
     * Null until the first call to getAuthClientProviders, then reused for every lookup.
     */
    private static List<AuthClientProvider<?>> authClientProviders;

    /**
     * Lists each loaded provider's code and name in ServiceLoader discovery order.
     */
    public static List<CodeNameParam> getAuthClientTypes() {
        return getAuthClientProviders().stream()
                .map(client -> new CodeNameParam(client.code(), client.name()))
                .collect(Collectors.toList());
    }

    /**
     * 认证
     *
     * @param authClientType 认证类型
     * @param authPropertyJson json格式的认证参数
     * @return 认证结果
     */
    public static AuthResult authenticate(@NotBlank String authClientType, @NotBlank String authPropertyJson) {
        logger.info("认证类型：{}", authClientType);

        AuthClientProvider<?> authClientProvider = getAuthClientProvider(authClientType);
        Assert.notNull(authClientProvider, "认证类型不存在");

        // The JSON is parsed into the provider's declared property class rather than
        // BaseAuthProperty, so subclass fields such as OAuth2 client credentials are kept.
        BaseAuthProperty property = JSONUtil.json2Obj(authPropertyJson, authClientProvider.propertyClass(), true,
                () -> "认证参数格式有误");
        return execAuth(authClientProvider, property);
    }

    /**
     * 认证
     *
     * @param authClientType 认证类型
     * @param authProperty 认证参数
     * @return 认证结果
     */
    public static AuthResult authenticate(@NotBlank String authClientType, @NotNull BaseAuthProperty authProperty) {
        logger.info("认证类型：{}", authClientType);

        AuthClientProvider<?> authClientProvider = getAuthClientProvider(authClientType);
        Assert.notNull(authClientProvider, "认证类型不存在");
        // The object must be an instance of the provider's property class or a subclass, because
        // execAuth passes it to the provider through a raw type with no further check.
        Assert.isAssignable(authClientProvider.propertyClass(), authProperty.getClass(), "认证参数格式有误");
        return execAuth(authClientProvider, authProperty);
    }

    /**
     * The raw provider type lets a BaseAuthProperty be handed to authenticate(T); the callers'
     * checks keep the types matched.
     */
    private static AuthResult execAuth(AuthClientProvider authClientProvider, BaseAuthProperty authProperty) {
        RedisUtils redisUtils = null;
        // A blank propKey turns caching off entirely: no Redis bean is fetched and nothing is
        // stored.
        if (CharSequenceUtil.isNotBlank(authProperty.getPropKey())) {
            redisUtils = SpringContextHolder.getBean(RedisUtils.class);
            AuthResult authResult = (AuthResult) redisUtils.get(authProperty.getPropKey());
            if (authResult != null) {
                return authResult;
            }
        }
        AuthResult authResult = authClientProvider.authenticate(authProperty);
        // Only results with a TTL are cached, and redisUtils is non-null here because the same
        // non-blank propKey check ran above. For example, a TTL of 3600 seconds keeps the result
        // under propKey for an hour, after which the next call authenticates again.
        if (authResult != null &&
                authResult.getTtl() != null &&
                CharSequenceUtil.isNotBlank(authProperty.getPropKey())) {
            redisUtils.set(authProperty.getPropKey(), authResult, authResult.getTtl().toSeconds(), TimeUnit.SECONDS);
        }
        return authResult;
    }

    private static AuthClientProvider<?> getAuthClientProvider(String authClientType) {
        for (AuthClientProvider<?> authClientProvider : getAuthClientProviders()) {
            // The first provider whose code equals the type exactly, with case significant, is
            // returned; null means no match.
            if (authClientProvider.code().equals(authClientType)) {
                return authClientProvider;
            }
        }
        return null;
    }

    private static List<AuthClientProvider<?>> getAuthClientProviders() {
        // Providers are discovered once; the list is not reloaded afterwards.
        if (authClientProviders == null) {
            authClientProviders = new ArrayList<>();
            ServiceLoader.load(AuthClientProvider.class).forEach(authClientProviders::add);
        }
        return authClientProviders;
    }
}
