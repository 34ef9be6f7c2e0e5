/*
 * Static wrappers that delegate to SecurityContextUtil for the current user, the current token and
 * token-to-user conversion.
 */
package com.dradanex.cloudt.core.security.util;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

@Deprecated(forRemoval = true, since = "3.6")
public class SecurityUtil {
    private SecurityUtil() {
    }

    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    public static Object currentUser(){
        return SecurityContextUtil.currentUser();
    }

    /**
     * 获取User详细信息
     * @return GeneralUserDetails
     */
    public static GeneralUserDetails getUser() {
        Object user = currentUser();
        // Any value that is not a GeneralUserDetails, including null, yields null, so callers must
        // check the result.
        if (user instanceof GeneralUserDetails) {
            return (GeneralUserDetails) user;
        }
        return null;
    }

    /**
     * 获取当前登录用户token
     *
     * @return 当前token
     */
    public static String currentTokenValue() {
        return SecurityContextUtil.currentToken();
    }

    /**
     * 将传入的token转换为用户信息
     *
     * @param tokenValue token
     * @return 用户信息
     */
    public static GeneralUserDetails convertToken2User(String tokenValue) {
        return SecurityContextUtil.convertToken(tokenValue);
    }
}
