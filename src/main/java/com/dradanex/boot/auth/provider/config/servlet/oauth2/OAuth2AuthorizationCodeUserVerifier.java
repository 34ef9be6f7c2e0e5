package com.dradanex.boot.auth.provider.config.servlet.oauth2;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;

/**
 * 授权码模式中，以登录的用户继续授权前的校验（如用户是否可使用该客户端）
 */
public interface OAuth2AuthorizationCodeUserVerifier {

    /**
     * 校验用户
     *
     * @param request       授权请求
     * @param authorization 登录时保存的授权信息
     * @param principal     登录的用户
     * @return 是否允许继续授权
     */
    boolean verify(HttpServletRequest request, OAuth2Authorization authorization, Authentication principal);
}
