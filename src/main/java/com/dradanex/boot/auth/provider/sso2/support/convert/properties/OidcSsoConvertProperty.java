package com.dradanex.boot.auth.provider.sso2.support.convert.properties;

import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * OIDC方式单点登录的属性：认证信息为授权码，经外部认证服务换取token及用户信息
 */
@Getter
@Setter
public class OidcSsoConvertProperty extends SsoConvertProperty {
    private static final long serialVersionUID = -1385392024198571376L;

    /**
     * token端点
     */
    private String accessTokenEndpoint;

    /**
     * 用户信息端点
     */
    private String userInfoEndpoint;

    /**
     * 用户信息中账号的路径
     */
    private String userInfoParamPath = "sub";

    /**
     * 在外部认证服务的客户端ID
     */
    private String authClientId;

    /**
     * 在外部认证服务的客户端密钥
     */
    private String authClientSecret;

    /**
     * 申请授权码时的回调地址
     */
    private String redirectUri;

    /**
     * 请求中回调地址的参数名，有值时优先
     */
    private String redirectUriParam;
}
