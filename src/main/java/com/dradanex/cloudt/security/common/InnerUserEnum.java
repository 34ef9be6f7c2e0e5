package com.dradanex.cloudt.security.common;

/**
 * 系统内置用户
 */
public enum InnerUserEnum {
    /**
     * 系统管理员
     */
    ADMIN("admin");

    private final String username;

    InnerUserEnum(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
