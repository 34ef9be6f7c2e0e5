package com.dradanex.boot.auth.provider.config.properties;

import lombok.Data;

import java.time.Duration;

/**
 * TokenProperties
 *
 * @description token相关自定义属性
 */
@Data
public class TokenProperties {

    /**
     * Token 有效时长
     */
    private Duration tokenTtl;

    /**
     * 刷新Token 有效时长
     */
    private Duration refreshTokenTtl;

}
