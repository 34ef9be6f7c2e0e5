package com.dradanex.boot.auth.client.common;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * 安全相关常量
 */
public interface SecurityConstants {

    /**
     * 匿名用户，token无效但允许匿名访问时使用
     */
    Authentication AUTHENTICATION_ANONYMOUS = new AnonymousAuthenticationToken("anonymous", "anonymousUser",
            AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
}
