/*
 * Holds the white-listed role codes, each with an enable flag and display name, and answers which
 * codes exist.
 */
package com.dradanex.boot.security.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum RoleWhiteListEnum {
    ADMIN(true,"系统管理员"),
    TENANT_ADMIN(true,"租户管理员");

    private final boolean enable;
    private final String name;
    /**
     * Keyed by constant name, such as ADMIN and TENANT_ADMIN; the merge function only matters for
     * duplicate keys, which enum names cannot have.
     */
    private static final Map<String, RoleWhiteListEnum> ALL = Arrays.stream(RoleWhiteListEnum.values())
            .collect(Collectors.toMap(RoleWhiteListEnum::name, rwle -> rwle, (rwle, rwle1) -> rwle));

    RoleWhiteListEnum(boolean enable, String name) {
        this.enable = enable;
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getName() {
        return name;
    }

    public static Set<String> getAllCode(){
        return Collections.unmodifiableSet(ALL.keySet());
    }

    public static boolean exists(String roleCode) {
        if(roleCode == null) {
            return false;
        }
        // Uppercasing makes the match case-insensitive, so "admin" finds ADMIN; the enable flag is
        // not checked here.
        return ALL.containsKey(roleCode.toUpperCase());
    }
}
