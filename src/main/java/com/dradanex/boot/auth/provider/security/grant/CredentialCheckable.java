package com.dradanex.boot.auth.provider.security.grant;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

@FunctionalInterface
public interface CredentialCheckable {

    /**
     * 判断用户是否可以进行密码校验
     *
     * @param token 凭证
     * @param user 用户数据
     * @param <T> 凭证类型
     * @return true-需要校验 false-不需要校验
     */
    <T extends AbstractCustomAuthenticationToken<T>> boolean needCheck(T token, GeneralUserDetails user);
}
