package com.dradanex.boot.auth.provider.provider;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.provider.config.properties.TokenProperties;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;

import java.time.Duration;

/**
 * 默认的token属性：有效期为token续期的时长（elitesland.authorization.token-renewal），未配置时为2小时
 */
public class DefaultTokenPropertiesProvider implements TokenPropertiesProvider {

    /**
     * 默认的token有效期
     */
    public static final Duration DEFAULT_TOKEN_TTL = Duration.ofHours(2);

    private final AuthorizationProperties authorizationProperties;

    public DefaultTokenPropertiesProvider(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
    }

    @Override
    public TokenProperties get() {
        Duration ttl = authorizationProperties.getTokenRenewal();
        TokenProperties tokenProperties = new TokenProperties();
        tokenProperties.setTokenTtl(ttl == null || ttl.isNegative() || ttl.isZero() ? DEFAULT_TOKEN_TTL : ttl);
        return tokenProperties;
    }
}
