package com.dradanex.boot.auth.provider;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.common.param.UserLoginDeviceDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录校验服务
 *
 */
public interface AuthenticationService {
	/**
	 * 执行登录
	 *
	 * @param request  请求
	 * @param response 响应
	 * @return 认证令牌
	 */
	ApiResult<OAuthToken> attempt(HttpServletRequest request, HttpServletResponse response);

	/**
	 * 执行登出
	 *
	 * @param request  请求
	 * @param response 响应
	 * @return 结果
	 */
	ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response);

	/**
	 * 获取当前登录用户信息
	 *
	 * @return 用户信息
	 */
	ApiResult<GeneralUserDetails> currentUser();

	/**
	 * 查询用户在线设备
	 *
	 * @param userId 用户ID
	 * @return 所有设备
	 */
	ApiResult<List<UserLoginDeviceDTO>> userOnlineDevice(Long userId);

	/**
	 * 指定设备下线
	 *
	 * @param userId   用户ID
	 * @param deviceId 设备ID
	 * @return 下线成功
	 */
	ApiResult<Boolean> expiredUserOnlineDevice(Long userId, String deviceId);
}
