package com.dradanex.boot.auth.provider.security.generator.ticket;

import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

/**
 * 单点登录票据的生成
 */
public interface TicketGenerator {

    /**
     * 为用户生成票据
     *
     * @param user 用户
     * @return 票据
     */
    String generate(SysUserDTO user);

    /**
     * 票据对应的用户信息
     *
     * @param ticket 票据
     * @return 用户信息，票据无效时为null
     */
    UserInfoDTO obtain(String ticket);

    /**
     * 注销票据
     *
     * @param ticket 票据
     */
    void remove(String ticket);
}
