/*
 * Lists operation scopes (public, three private kinds and a catch-all ELSE) with Chinese
 * descriptions; parse resolves a constant name through a map built at class load.
 */
package com.dradanex.boot.log.operationlog;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 操作范围
 */
public enum OperationScopeEnum {

    /**
     * 公共
     */
    PUBLIC("公共"),
    /**
     * 领域私有
     * */
    PRIVATE_DOMAIN("领域私有"),
    /**
     * 指定业务私有
     * */
    PRIVATE_BUSINESS("指定业务私有"),
    /**
     * 测试私有
     * */
    PRIVATE_TEST("测试私有"),
    /**
     * 其他
     * */
    ELSE("其他"),

    ;


    private final String description;

    /**
     * Enum names are unique, so the keep-first merge function never fires; lookups are exact and
     * case-sensitive, so "public" returns null.
     */
    private static final Map<String, OperationScopeEnum> VALUE_MAP =
            Arrays.stream(OperationScopeEnum.values())
                    .collect(Collectors.toMap(Enum::name, (t)-> t, (t1, t2) -> t1));

    OperationScopeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static OperationScopeEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
