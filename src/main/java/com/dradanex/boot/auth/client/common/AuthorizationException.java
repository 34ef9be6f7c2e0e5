package com.dradanex.boot.auth.client.common;

import com.dradanex.cloudt.common.base.ApiCode;

import org.springframework.security.core.AuthenticationException;

/**
 * 认证异常
 */
public class AuthorizationException extends AuthenticationException {
    private static final long serialVersionUID = 4915383185813475627L;

    /**
     * 状态码
     */
    private final ApiCode apiCode;

    public AuthorizationException(String msg) {
        this(ApiCode.UNAUTHORIZED, msg, null);
    }

    public AuthorizationException(String msg, Throwable cause) {
        this(ApiCode.UNAUTHORIZED, msg, cause);
    }

    public AuthorizationException(ApiCode apiCode, String msg, Throwable cause) {
        super(msg, cause);
        this.apiCode = apiCode;
    }

    public ApiCode getApiCode() {
        return apiCode;
    }
}
