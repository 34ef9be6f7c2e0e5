package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;

import lombok.Data;

/**
 * OAuth2授权请求信息
 */
@Data
public class AuthorizeDTO implements Serializable {
    private static final long serialVersionUID = 2286352460541328466L;

    /**
     * 授权端点
     */
    private String authorizeEndpoint;

    private String clientId;

    private String responseType;

    private String scope;

    private String redirectUri;

    /**
     * PKCE的校验码，不发给认证服务
     */
    private String codeVerifier;

    private String codeChallengeMethod;

    private String codeChallenge;

    private String state;

    /**
     * 认证服务地址
     */
    private String authServer;

    /**
     * 认证服务的路由前缀
     */
    private String serverRouter;

    /**
     * 完整的授权地址
     */
    private String authorizeUrl;

    /**
     * 登出地址
     */
    private String logoutUrl;
}
