package com.dradanex.boot.common;

/**
 * Api异常，机构Openapi专属
 *
 */

public class OpenApiException extends RuntimeException {

	private static final long serialVersionUID = -8172891073017720822L;

	/**
	 * 错误码
	 */
	private final int code;
	
	/**
	 * 构造
	 * @param code 错误码
	 */
	public OpenApiException(int code) {
	    this.code=code;
	    
	}

	/**
	 * 构造
	 * @param message 错误信息
	 * @param code 错误码
	 */
	public OpenApiException(String message, int code) {
		super(message);
		this.code=code;

	}

	/**
	 * 构造
	 * @param message 错误信息
	 * @param cause 详细异常信息
	 * @param code 错误码
	 */
	public OpenApiException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code=code;

	}

	/**
	 * 构造
	 * @param cause 详细异常信息
	 * @param code 错误码
	 */
	public OpenApiException(Throwable cause, int code) {
		super(cause);
		this.code=code;

	}

	/**
	 * 构造
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 * @param code 错误码
	 */
	public OpenApiException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace,int code) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.code=code;

	}
	
	 public int getCode(){
	        return code;
	    }
	 
}
