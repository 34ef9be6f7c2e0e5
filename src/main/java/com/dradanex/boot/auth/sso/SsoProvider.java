package com.dradanex.boot.auth.sso;

import com.dradanex.boot.auth.sso.common.TicketAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;

/**
 * 单点登录Provider
 */
public interface SsoProvider {

	/**
	 * 判断用户是否已登录认证
	 * @param request 请求信息
	 * @return 是否已登录
	 */
	default boolean isAuthenticated(HttpServletRequest request){
		return false;
	}

	/**
	 * 认证用户
	 * @param request 请求
	 * @param response 响应
	 * @param authentication 鉴权
	 * @return 认证授权
	 * @throws AuthenticationException 认证异常
	 */
	TicketAuthentication authentication(HttpServletRequest request, HttpServletResponse response,
										TicketAuthentication authentication) throws AuthenticationException;

	/**
	 * 清除令牌
	 * @param request 请求
	 * @param response 响应
	 * @param ticket token唯一标识信息
	 */
	void clearToken(HttpServletRequest request, HttpServletResponse response, String ticket);
}
