/*
 * Classifies where an error came from with single-letter constants, each holding a Chinese
 * description that toString returns in place of the constant name.
 */
package com.dradanex.cloudt.common.base;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>
 * Error来源
 * </p>
 *
 *
 */
public enum ErrorSource {

    /**
     * 错误来源于当前用户
     */
    A("来源用户"),

    /**
     * 错误来源于当前系统或者业务
     */
    B("来源当前系统或业务逻辑"),

    /**
     * 错误来源于第三方服务
     */
    C("来源于第三方服务"),

    /**
     * 内部服务调用错误,可能上面三种错误误提取上来的,错误类型和消息一直,默认生成从上面的提取,只有多个有再来考虑,否则不填写
     */
    R("来源内部服务调用"),

    /**
     * 未设置
     */
    D("未设置");

    private final String describe;

    ErrorSource(String describe) {
        this.describe = describe;
    }

    /**
     * Built from name() rather than toString, so parse expects the letter, such as "B", not the
     * description.
     */
    private final static Map<String, ErrorSource> VALUE_MAP = Arrays
            .stream(ErrorSource.values())
            .collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    public String getDescribe() {
        return describe;
    }

    /**
     * Returns null for an unknown or lower-case name.
     */
    public static ErrorSource parse(String name) {
        return VALUE_MAP.get(name);
    }

    /**
     * Printing or concatenating a constant yields its description; Enum.valueOf still needs the
     * letter.
     */
    @Override
    public String toString() {
        return describe;
    }
}
