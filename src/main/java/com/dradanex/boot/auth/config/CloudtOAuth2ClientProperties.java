package com.dradanex.boot.auth.config;

import com.dradanex.boot.auth.cas.common.ClientTypeEnum;
import com.dradanex.boot.auth.common.AuthAccountType;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * OAuth2客户端配置
 */
@Data
public class CloudtOAuth2ClientProperties {

    private String clientId;

    private String clientSecret;

    /**
     * 申请授权的范围
     */
    private Set<String> authorizeScopes = new HashSet<>();

    /**
     * 授权码模式是否使用PKCE
     */
    private boolean pkceEnabled = true;

    /**
     * 客户端类型，为空时为认证中心
     */
    private ClientTypeEnum clientType;

    /**
     * 是否是外部的客户端
     */
    private boolean outerClient = false;

    /**
     * 外部客户端对应的内部客户端
     */
    private String refInnerClient;

    /**
     * 外部客户端的用户匹配账号类型
     */
    private Set<AuthAccountType> authAccountType = new HashSet<>();

    /**
     * 授权后的重定向地址
     */
    private String redirectUrl;

    /**
     * 认证服务地址，为空时使用authServer
     */
    private String serverAddr;

    /**
     * 从请求头获取认证服务地址时的请求头名称
     */
    private String detectServerAddrHeader;

    /**
     * 认证服务地址的路由前缀
     */
    private String detectServerAddrRouter;

    /**
     * 是否从元数据端点获取各端点
     */
    private boolean detectEndpoint = false;

    private String metadataEndpoint = "/.well-known/openid-configuration";

    private String authorizeEndpoint = "/oauth2/authorize";

    private String tokenEndpoint = "/oauth2/token";

    private String userinfoEndpoint = "/userinfo";

    private String revocationEndpoint = "/oauth2/revoke";

    private String jwksUri = "/oauth2/jwks";

    /**
     * 认证服务的登出地址
     */
    private String logoutUri;
}
