/*
 * Resolves a central-authentication user into a local user ID.
 */
package com.dradanex.boot.auth.provider.cas;

import com.dradanex.boot.auth.cas.model.AuthUserDTO;

/**
 * 认证中心的用户信息同步本地用户解析器
 * <p>
 * 此类中为了实现统一认证后，同步本地用户信息
 * 需要将用户信息设置为登录用户，否则本地系统认为用户未登录，身份认证失败
 *
 */
public interface CasUserResolver {
	/**
	 * Default yields null unless overridden.
	 */
	default Long execute(AuthUserDTO userInfoDTO) {
		return null;
	}
}
