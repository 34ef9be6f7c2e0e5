package com.dradanex.cloudt.common.constant;

/**
 * 登录终端
 */
public enum Terminal {
    /**
     * 管理端
     */
    BACKEND("管理端"),
    /**
     * APP端
     */
    APP("APP端"),
    /**
     * 小程序
     */
    APPLET("小程序");

    private final String description;

    Terminal(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 按名称解析终端，忽略大小写
     *
     * @param value 终端名称
     * @return 终端，未知时为null
     */
    public static Terminal parse(String value) {
        if (value == null) {
            return null;
        }
        for (Terminal terminal : values()) {
            if (terminal.name().equalsIgnoreCase(value.trim())) {
                return terminal;
            }
        }
        return null;
    }
}
