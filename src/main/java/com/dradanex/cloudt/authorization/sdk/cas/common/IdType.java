/*
 * Lists the ID document kinds, each with a display description. Looks them up by constant name
 * through a map that is built once when the enum loads.
 */
package com.dradanex.cloudt.authorization.sdk.cas.common;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 证件类型枚举
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public enum IdType {

    /**
     * 身份证
     */
    ID_CARD("身份证"),

    /**
     * 军官证
     */
    OFFICER_PASS("军官证"),

    /**
     * 护照
     */
    PASSPORT("护照");

    // 说明
    private final String description;

    public String getDescription() {
        return description;
    }

    IdType(String description) {
        this.description = description;
    }

    /**
     * Keyed by Enum.name(), so parse("PASSPORT") returns PASSPORT. Descriptions, lowercase names,
     * unknown text and null all return null. The merge function never runs, because constant names
     * are unique.
     */
    private static final Map<String, IdType> all = Arrays.stream(IdType.values())
            .collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    public static IdType parse(String val) {
        return all.get(val);
    }
}
