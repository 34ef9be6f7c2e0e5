package com.dradanex.boot.data.support.id.provider.uidgenerator.exception;

/**
 * <p>Description: UID生成异常</p>
 */
public class UidGenerateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UidGenerateException(String message) {
        super(message);
    }

    public UidGenerateException(String message, Throwable cause) {
        super(message, cause);
    }
}
