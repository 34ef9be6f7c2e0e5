package com.dradanex.boot.auth.config;

import com.dradanex.boot.auth.common.AuthAccountType;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * 认证客户端SDK配置，前缀elitesland.authorization.sdk（由子类绑定）
 */
@Data
public class AuthorizationSdkProperties {

    /**
     * 认证服务地址（统一身份认证中心）
     */
    private String authServer;

    /**
     * 当前应用是否为认证服务
     */
    private Boolean server = false;

    /**
     * 统一身份认证客户端
     */
    private CasClient casClient = new CasClient();

    /**
     * 单点登录
     */
    private Sso sso = new Sso();

    /**
     * 统一身份认证客户端配置
     */
    @Data
    public static class CasClient {

        /**
         * 是否启用
         */
        private Boolean enabled = false;

        /**
         * 认证中心的OAuth2客户端
         */
        private CloudtOAuth2ClientProperties oauth2Client = new CloudtOAuth2ClientProperties();

        /**
         * 外部的OAuth2客户端，key为认证来源
         */
        private Map<String, CloudtOAuth2ClientProperties> externalOauth2Client = new HashMap<>();

        /**
         * 刷新客户端token的间隔
         */
        private Duration clientTokenRefreshInterval = Duration.ofMinutes(30);

        /**
         * 向认证中心同步用户的间隔
         */
        private Duration syncUserInterval = Duration.ofMinutes(1);
    }

    /**
     * 单点登录配置
     */
    @Data
    public static class Sso {

        /**
         * 以票据认证的地址
         */
        private String authorizeEndpoint;

        /**
         * 注销票据的地址
         */
        private String authorizeRevokeEndpoint;

        /**
         * 票据cookie写入的域名
         */
        private Set<String> cookieDomains = new HashSet<>();

        private Boolean cookieHttpOnly = true;

        private Boolean cookieSecure = false;

        /**
         * 子系统的地址，注销时通知
         */
        private Set<String> clientAddress = new HashSet<>();

        /**
         * 票据对应的账号类型
         */
        private AuthAccountType accountType = AuthAccountType.USER_NAME;
    }
}
