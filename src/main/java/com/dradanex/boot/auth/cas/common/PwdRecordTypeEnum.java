package com.dradanex.boot.auth.cas.common;

/**
 * 密码变更类型
 */
public enum PwdRecordTypeEnum {
    /**
     * 更新密码（已登录）
     */
    UPDATE,
    /**
     * 找回密码（未登录）
     */
    RETRIEVE
}
