package com.dradanex.boot.auth.provider.security.generator.token;

import com.dradanex.boot.auth.model.OAuthToken;

import org.springframework.security.core.Authentication;

/**
 * 令牌生成器
 */
public interface TokenGenerator {
    /**
     * 生成令牌
     * @param authentication 验证信息
     * @return OAuthToken 授权令牌
     */
    OAuthToken generate(Authentication authentication);
}
