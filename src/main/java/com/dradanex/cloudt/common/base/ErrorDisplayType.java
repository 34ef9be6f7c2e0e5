/*
 * Lists the ways an error may be shown, each constant carrying a Chinese description, and looks
 * constants up by exact name through a static map built once.
 */
package com.dradanex.cloudt.common.base;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>
 * ErrorDisplay 显示方式
 * </p>
 *
 *
 */
public enum ErrorDisplayType {
    /**
     * 提醒
     */
    REMINDER("提醒"),

    /**
     * 失败
     */
    FAILED("失败"),

    /**
     * 错误
     */
    ERROR("错误"),

    /**
     * 警告
     */
    WARNING("警告"),
    /**
     * 未知
     */
    UNKNOWN("未知");
    private final String describe;

    ErrorDisplayType(String describe) {
        this.describe = describe;
    }

    /**
     * Keyed by name(); enum names are unique, so the merge function never runs.
     */
    private final static Map<String, ErrorDisplayType> VALUE_MAP = Arrays
            .stream(ErrorDisplayType.values())
            .collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    /**
     * Case-sensitive: "ERROR" matches, while "error" or any unknown name yields null instead of
     * throwing.
     */
    public static ErrorDisplayType parse(String name) {
        return VALUE_MAP.get(name);
    }

    public String getDescribe() {
        return describe;
    }
}
