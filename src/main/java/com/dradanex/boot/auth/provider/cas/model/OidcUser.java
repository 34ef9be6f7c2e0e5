package com.dradanex.boot.auth.provider.cas.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一身份认证（OIDC）返回的用户信息
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcUser implements Serializable {
    private static final long serialVersionUID = 2953175614932081372L;

    /**
     * 统一身份认证中心的用户ID
     */
    private Long casUserId;

    /**
     * 账号
     */
    private String username;

    /**
     * 姓名
     */
    private String fullName;

    private String mobile;

    private String email;
}
