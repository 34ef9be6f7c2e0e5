package com.dradanex.boot.auth.provider.cas;

import com.dradanex.boot.auth.provider.cas.model.OidcUser;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;

/**
 * Oidc认证用户解析
 */
public interface OidcUserResolver {
	/**
	 * 标准Oidc用户解析
	 *
	 * @param oidcUser Oidc用户认证信息
	 * @return 需在此方法设置当前登录用户信息后返回
	 */
	InternalAuthenticationGranter.InternalAuthenticationToken resolve(OidcUser oidcUser);
}
