/*
 * Helper whose one static method always throws an AuthorizationException carrying the UNAUTHORIZED
 * code and a message asking the user to log in again.
 */
package com.dradanex.boot.auth.util;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.cloudt.common.base.ApiCode;

/**
 * Spring Security相关工具类
 *
 */
public class SecurityUtil {

    protected SecurityUtil() {
    }

    /**
     * 抛出未认证异常
     */
    public static void throwUnauthorizedException() {
        throw new AuthorizationException(ApiCode.UNAUTHORIZED, "未认证或身份认证已过期，请重新登录", null);
    }
}
