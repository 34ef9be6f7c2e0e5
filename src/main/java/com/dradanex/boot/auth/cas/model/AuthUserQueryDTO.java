package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 账号查询参数
 */
@Data
public class AuthUserQueryDTO implements Serializable {
    private static final long serialVersionUID = 3072361385591203345L;

    private String username;

    private String mobile;

    private String email;
}
