package com.dradanex.boot.auth.cas.model.login;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 向统一身份认证中心保存的登录日志
 */
@Data
public class AuthLoginLogSaveDTO implements Serializable {
    private static final long serialVersionUID = -3402518472061377105L;

    private Long userId;

    private String username;

    /**
     * 登录的客户端
     */
    private String clientId;

    /**
     * 登录使用的账号
     */
    private String principal;

    private LocalDateTime loginTime;

    /**
     * 是否登录成功
     */
    private Boolean success;

    /**
     * 登录类型
     */
    private String loginType;

    private String ip;

    /**
     * 客户端的真实IP
     */
    private String realIp;

    private String userAgent;

    /**
     * 登录的参数
     */
    @JsonDeserialize(as = LinkedMultiValueMap.class)
    private MultiValueMap<String, String> loginParams;

    /**
     * 登录结果
     */
    private String loginResult;

    /**
     * 异常信息
     */
    private String exceptionMsg;
}
