/*
 * Hook that edits an authorization settings object in place.
 */
package com.dradanex.boot.auth.provider.cas;

import com.dradanex.boot.auth.provider.cas.model.AuthorizeSettingVO;

/**
 * 自定义设置
 *
 */
public interface AuthorizeSettingCustomizer {
	void customize(AuthorizeSettingVO settingVO);
}
