package com.dradanex.boot.auth.sso.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 单点登录票据对应的用户信息
 */
@Data
public class UserInfoDTO implements Serializable {
    private static final long serialVersionUID = -6617930207412218425L;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户名
     */
    private String username;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 邮箱
     */
    private String email;
}
