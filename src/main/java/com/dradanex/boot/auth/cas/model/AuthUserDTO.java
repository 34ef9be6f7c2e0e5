package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一身份认证中心的账号
 */
@Data
public class AuthUserDTO implements Serializable {
    private static final long serialVersionUID = -3911497425312094235L;

    /**
     * 统一身份认证中心的用户ID
     */
    private Long id;

    private String username;

    private String mobile;

    private String email;

    /**
     * 是否启用
     */
    private Boolean enabled;

    /**
     * 操作人信息
     */
    private String updaterInfo;
}
