/*
 * Lists the four kinds of account identifier an authentication can use.
 */
package com.dradanex.boot.auth.common;

/**
 * 认证账号类型
 */
public enum AuthAccountType {
    USER_ID,
    USER_NAME,
    MOBILE,
    EMAIL
}
