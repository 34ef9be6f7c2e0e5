package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.model.OAuth2UserInfoDTO;
import com.dradanex.boot.auth.config.CloudtOAuth2ClientProperties;
import com.dradanex.boot.auth.model.OAuthToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OAuth2授权码模式客户端
 */
public interface OAuth2ClientTemplate {

    /**
     * 获取当前请求对应的客户端配置
     *
     * @param request 请求
     * @return 客户端配置
     */
    CloudtOAuth2ClientProperties detectOAuth2Client(HttpServletRequest request);

    /**
     * 生成授权请求信息（授权地址、PKCE、state）
     *
     * @param request  请求
     * @param response 响应
     * @return 授权请求信息
     */
    AuthorizeDTO generateAuthorizeInfo(HttpServletRequest request, HttpServletResponse response);

    /**
     * 授权码换取token
     *
     * @param request  请求
     * @param response 响应
     * @param code     授权码
     * @return token
     */
    OAuthToken code2Token(HttpServletRequest request, HttpServletResponse response, String code);

    /**
     * 获取用户信息
     *
     * @param request   请求
     * @param tokenType token类型
     * @param token     token
     * @return 用户信息
     */
    OAuth2UserInfoDTO getUserInfo(HttpServletRequest request, String tokenType, String token);

    /**
     * 获取客户端token
     *
     * @return token
     */
    OAuthToken clientToken();

    /**
     * 注销token
     *
     * @param token token
     * @return 是否成功
     */
    Boolean revokeToken(String token);
}
