/*
 * Contract the SSO controller delegates to: issue a ticket for an account, then resolve that
 * ticket to user info.
 */
package com.dradanex.boot.auth.provider.sso;

import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.common.base.ApiResult;

public interface SsoLoginSupportProvider {


    /***
     * 生成ticket
     */
    ApiResult<String> generateTicket(String account, String accountType);

    /***
     *
     * 根据ticket获取用户信息
     */
    ApiResult<UserInfoDTO> getUserInfo(String ticket);
}
