/*
 * Lists the business input-object types with their Chinese descriptions; parse maps a constant
 * name back to its constant through a static map, returning null for null or unmatched input.
 */
package com.dradanex.boot.log.operationlog;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 业务入参对象类型枚举
 */
public enum BusinessParmObjectTypeEnum {

    /**
     * 全部入参
     */
    ALL("全部入参"),

    ;


    private final String description;

    /**
     * Keyed by Enum::name, so parse("ALL") gives ALL but parse("全部入参") gives null.
     */
    private static final Map<String, BusinessParmObjectTypeEnum> VALUE_MAP =
            Arrays.stream(BusinessParmObjectTypeEnum.values())
                    .collect(Collectors.toMap(Enum::name, (t)-> t, (t1, t2) -> t1));

    BusinessParmObjectTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static BusinessParmObjectTypeEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
