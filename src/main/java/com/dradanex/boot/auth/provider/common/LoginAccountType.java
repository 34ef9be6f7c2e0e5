package com.dradanex.boot.auth.provider.common;

/**
 * 登录帐户指定类型
 *
 */
public enum LoginAccountType {
    /**
     * 根据账户ID
     */
    ID,
    /**
     * 根据用户名
     */
    USERNAME,
    /**
     * 根据手机号码
     */
    MOBILE,
    /**
     * 根据邮箱
     */
    EMAIL,
    /**
     * 根据身份证
     */
    ID_CARD;
}
