/*
 * Lists three policies for how many devices one account may stay logged in on.
 */
package com.dradanex.boot.auth.provider.common;

/**
 * 登录终端限制策略
 *
 */
public enum LoginDeviceLimitStrategy {
    /**
     * 不限制
     */
    NO_LIMIT("不限制"),

    /**
     * 限制只能一个设备
     */
    ONE_LIMIT("限制只能一个设备"),

    /**
     * 其它的都失效
     */
    INVALID_OTHER("使其它的失效");

    /**
     * Set once by the constructor for each constant, and read through getDescription.
     */
    private final String description;

    LoginDeviceLimitStrategy(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
