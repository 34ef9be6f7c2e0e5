package com.dradanex.boot.auth.provider.security;

import com.dradanex.boot.auth.provider.config.properties.TokenProperties;

/**
 * token属性（有效期等）的提供者
 */
public interface TokenPropertiesProvider {

    /**
     * 获取token属性
     *
     * @return token属性
     */
    TokenProperties get();
}
