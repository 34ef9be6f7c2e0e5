package com.dradanex.boot.auth.provider.security;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.security.core.AuthenticationException;

/**
 * 登录认证的附加检查：加载用户之后、认证通过之前调用，检查不通过时抛出认证异常
 *
 * @param <T> 认证信息类型
 */
public interface AuthenticationCheckService<T extends AbstractCustomAuthenticationToken<T>> {

    /**
     * 附加检查
     *
     * @param user           用户
     * @param authentication 认证信息
     * @throws AuthenticationException 检查不通过
     */
    void additionalAuthenticationChecks(GeneralUserDetails user, T authentication) throws AuthenticationException;
}
