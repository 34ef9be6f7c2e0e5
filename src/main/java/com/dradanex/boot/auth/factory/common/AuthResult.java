package com.dradanex.boot.auth.factory.common;

import com.dradanex.boot.auth.factory.common.constant.TokenPositionEnum;

import java.io.Serializable;
import java.time.Duration;
import java.util.Map;

import lombok.Data;

/**
 * 认证结果：token及其放置的位置
 */
@Data
public class AuthResult implements Serializable {
    private static final long serialVersionUID = -5127734466271823367L;

    /**
     * token的位置
     */
    private TokenPositionEnum tokenPosition;

    /**
     * token的名称（如请求头名称）
     */
    private String tokenName;

    /**
     * token的值
     */
    private String tokenValue;

    /**
     * 有效期
     */
    private Duration ttl;

    /**
     * 其它信息
     */
    private Map<String, Object> extra;
}
