/*
 * Lists operation states (released, testing, planned deprecation, deprecated, developing and a
 * catch-all ELSE), each with a Chinese description; parse looks a constant up by its exact name.
 */
package com.dradanex.boot.log.operationlog;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 操作状态
 */
public enum OperationStateEnum {

    /**
     * 已发布
     */
    RELEASED("已发布"),
    /**
     * 测试中
     */
    TESTING("测试中"),
    /**
     * 计划弃用
     * */
    DEPRECATED_PLANNED("计划弃用"),
    /**
     * 已弃用
     * */
    DEPRECATED("已弃用"),
    /**
     * 开发中
     * */
    DEVELOPING("开发中"),

    /**
     * 其他
     * */
    ELSE("其他"),
    ;


    private final String description;

    private static final Map<String, OperationStateEnum> VALUE_MAP =
            Arrays.stream(OperationStateEnum.values())
                    .collect(Collectors.toMap(Enum::name, (t)-> t, (t1, t2) -> t1));

    OperationStateEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static OperationStateEnum parse(String value) {
        // Null input short-circuits before the map; an unknown name such as "DEPRECATING" also
        // yields null, so callers must check the result.
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
