/*
 * Lists the lifecycle states of an operation, from developing and testing through released to
 * planned and actual deprecation, plus a catch-all. Each state carries a display description and
 * is resolved by name through a map built at class load.
 */
package com.dradanex.boot.log.common;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>Title: OperationStateEnum </p>
 * <p>Description: 操作状态 APIPOST导入用 </p>
 *
 */
@Deprecated(since = "3.2.6")
public enum OperationStateEnum {
    RELEASED("已发布"),
    TESTING("测试中"),
    DEPRECATED_PLANNED("计划弃用"),
    DEPRECATED("已弃用"),
    DEVELOPING("开发中"),
    ELSE("其他");

    private final String description;

    private static final Map<String, OperationStateEnum> VALUE_MAP
            = Arrays.stream(values()).collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    OperationStateEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Case-sensitive lookup: "RELEASED" resolves, but "released" or null returns null rather than
     * raising an exception.
     */
    public static OperationStateEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
