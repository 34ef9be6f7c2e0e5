package com.dradanex.boot.auth.factory.provider.properties;

import com.dradanex.boot.auth.factory.common.BaseAuthProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OAuth2客户端模式的认证参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OAuth2AuthProperty extends BaseAuthProperty {
    private static final long serialVersionUID = -2380911452315961862L;

    /**
     * token端点
     */
    private String tokenUrl;

    private String clientId;

    private String clientSecret;
}
