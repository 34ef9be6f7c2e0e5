package com.dradanex.boot.auth.provider.sso2.common;

import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.io.Serializable;

/**
 * 用户信息转换器
 *
 * @param <T> 转换后用户信息类型（例如 UserDetails)
 */
public interface SsoUserInfoConvert<T extends Serializable> {

    /**
     * 支持的客户端
     *
     * @return String
     */
    String supportClientId();

    /**
     * 转换用户信息
     *
     * @param userInfo 系统用户基本信息
     * @return 转换后的用户信息
     */
    T convertUser(SysUserDTO userInfo);
}
