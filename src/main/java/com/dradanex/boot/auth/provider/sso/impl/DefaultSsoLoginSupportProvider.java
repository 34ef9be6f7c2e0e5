package com.dradanex.boot.auth.provider.sso.impl;

import com.dradanex.boot.auth.common.AuthAccountType;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.generator.ticket.TicketGenerator;
import com.dradanex.boot.auth.provider.sso.SsoLoginSupportProvider;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;

/**
 * 单点登录服务端：按账号为用户生成票据，票据换取用户信息
 */
public class DefaultSsoLoginSupportProvider implements SsoLoginSupportProvider {
    private static final Logger log = LogManager.getLogger(DefaultSsoLoginSupportProvider.class);

    private final UserDetailManager userDetailManager;
    private final TicketGenerator ticketGenerator;

    public DefaultSsoLoginSupportProvider(UserDetailManager userDetailManager, TicketGenerator ticketGenerator) {
        this.userDetailManager = userDetailManager;
        this.ticketGenerator = ticketGenerator;
    }

    @Override
    public ApiResult<String> generateTicket(String account, String accountType) {
        AuthAccountType type;
        try {
            type = AuthAccountType.valueOf(accountType);
        } catch (IllegalArgumentException e) {
            return ApiResult.fail("不支持的账号类型：" + accountType);
        }
        GeneralUserDetails user;
        try {
            user = loadUser(type, account);
        } catch (AuthenticationException e) {
            log.info("生成票据失败：{}", e.getMessage());
            user = null;
        }
        if (user == null) {
            return ApiResult.fail("账号不存在");
        }
        return ApiResult.ok(ticketGenerator.generate(user.getUser()));
    }

    @Override
    public ApiResult<UserInfoDTO> getUserInfo(String ticket) {
        UserInfoDTO userInfo = ticketGenerator.obtain(ticket);
        return userInfo == null ? ApiResult.fail("票据不存在或已失效") : ApiResult.ok(userInfo);
    }

    private GeneralUserDetails loadUser(AuthAccountType type, String account) {
        switch (type) {
            case USER_ID:
                return userDetailManager.loadUserById(account);
            case MOBILE:
                return userDetailManager.loadUserByMobile(account);
            case EMAIL:
                return userDetailManager.loadUserByEmail(account);
            default:
                return userDetailManager.loadUserByUsername(account);
        }
    }
}
