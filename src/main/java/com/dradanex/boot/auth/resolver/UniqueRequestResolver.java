package com.dradanex.boot.auth.resolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求唯一标识解析器
 */
public interface UniqueRequestResolver {

	/**
	 * 签名唯一标识
	 * @param response 响应请求
	 * @return 请求唯一标识
	 */
	String signRequest(HttpServletResponse response);

	/**
	 * 解析请求唯一标识
	 * @param request 请求
	 * @return 请求唯一标识
	 */
	String analyze(HttpServletRequest request);

	/**
	 * 清除标识
	 * @param response 响应
	 * @param unq 标识
	 */
	void clear(HttpServletResponse response, String unq);
}
