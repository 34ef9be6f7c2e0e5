package com.dradanex.boot.spi.exception;

/**
 * SPI服务异常
 */
public class SpiException extends RuntimeException {
    private static final long serialVersionUID = 4325460215317428871L;

    public SpiException(String message) {
        super(message);
    }
}
