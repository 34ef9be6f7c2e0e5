package com.dradanex.boot.exception;

import com.dradanex.cloudt.common.base.ApiCode;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = -2815428939455576547L;

    /**
     * 自定义状态码，为空时使用{@link #apiCode}
     */
    private final Integer code;

    /**
     * 状态码
     */
    private final ApiCode apiCode;

    public BusinessException(String message) {
        this(null, null, message, null);
    }

    public BusinessException(String message, Throwable cause) {
        this(null, null, message, cause);
    }

    public BusinessException(ApiCode apiCode, String message) {
        this(null, apiCode, message, null);
    }

    public BusinessException(Integer code, String message) {
        this(code, null, message, null);
    }

    private BusinessException(Integer code, ApiCode apiCode, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.apiCode = apiCode;
    }

    public Integer getCode() {
        return code;
    }

    public ApiCode getApiCode() {
        return apiCode;
    }
}
