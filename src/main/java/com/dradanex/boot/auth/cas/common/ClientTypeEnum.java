package com.dradanex.boot.auth.cas.common;

/**
 * OAuth2客户端类型（用户信息的格式不同）
 */
public enum ClientTypeEnum {
    /**
     * 飞书
     */
    FEISHU
}
