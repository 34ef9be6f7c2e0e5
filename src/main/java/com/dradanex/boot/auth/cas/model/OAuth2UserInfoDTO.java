package com.dradanex.boot.auth.cas.model;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.io.Serializable;

import lombok.Data;

/**
 * OAuth2认证服务返回的用户信息
 */
@Data
public class OAuth2UserInfoDTO implements Serializable {
    private static final long serialVersionUID = -2719735063187337064L;

    /**
     * 统一身份认证中心的用户ID
     */
    @JsonAlias("cloudt_ui")
    private Long casUserId;

    @JsonAlias("sub")
    private String username;

    @JsonAlias("name")
    private String fullName;

    @JsonAlias("phone_number")
    private String mobile;

    private String email;
}
