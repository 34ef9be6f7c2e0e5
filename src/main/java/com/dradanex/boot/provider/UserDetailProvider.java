package com.dradanex.boot.provider;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import javax.validation.constraints.NotBlank;

/**
 * 用户信息提供者接口
 *
 */
public interface UserDetailProvider {
    /**
     * 获取当前用户信息
     *
     * @return 当前用户信息
     */
    GeneralUserDetails currentUser();

    /**
     * 通过TOKEN获取用户信息
     *
     * @param token 用户TOKEN
     * @return 用户信息
     */
    GeneralUserDetails getByToken(@NotBlank String token);
}
