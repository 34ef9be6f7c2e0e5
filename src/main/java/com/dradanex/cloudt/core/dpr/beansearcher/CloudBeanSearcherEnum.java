/*
 * Lists the search variants a caller can choose, each with a Chinese description, and maps a
 * constant's exact name back to the constant.
 */
package com.dradanex.cloudt.core.dpr.beansearcher;

import lombok.Getter;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * BeanSearcher 查询类型
 */
public enum CloudBeanSearcherEnum {

    BS_DEFAULT("BS默认"),
    BS_TENANT("追加租户条件"),

    BS_TENANT_AUTH("追加租户条件与数据权限"),

    BS_AUTH("追加数据权限-暂未实现");

    @Getter
    private final String description;

    CloudBeanSearcherEnum(String description) {
        this.description = description;
    }

    /**
     * Keyed by Enum.name(); the merge function keeps the first entry if two keys ever collided.
     */
    private static final Map<String, CloudBeanSearcherEnum> VALUE_MAP = Arrays.stream(CloudBeanSearcherEnum.values())
            .collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    /**
     * Lookup is exact and case-sensitive, so "BS_TENANT" resolves but "bs_tenant" gives null, as
     * does a null value.
     */
    public static CloudBeanSearcherEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);

    }
}
