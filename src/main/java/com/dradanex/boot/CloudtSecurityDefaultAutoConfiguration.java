/*
 * Supplies a fallback UserDetailProvider when Spring Security's UserDetails is on the classpath
 * and no other provider bean exists.
 */
package com.dradanex.boot;

import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 默认的用户信息提供者配置，未提供其它实现时不返回任何用户
 */
@ConditionalOnClass(UserDetails.class)
public class CloudtSecurityDefaultAutoConfiguration {

	@Bean
	@ConditionalOnMissingBean
	UserDetailProvider userDetailProvider() {
		// Both lookups return null, so callers get no user for any token or for the current
		// request.
		return new UserDetailProvider() {
			@Override
			public GeneralUserDetails getByToken(String token) {
				return null;
			}

			@Override
			public GeneralUserDetails currentUser() {
				return null;
			}
		};
	}

}
