package com.dradanex.boot.security.common;

import com.dradanex.boot.base.SafeEnum;

import java.util.Set;

/**
 * 系统自带角色
 **/
public class InnerRole extends SafeEnum<InnerRole> {

    private static final long serialVersionUID = 8457976028079936457L;

    public static final InnerRole SYSTEM_ADMIN = new InnerRole("SYSTEM_ADMIN");

    public static final InnerRole TENANT_ADMIN = new InnerRole("TENANT_ADMIN");

    public static final InnerRole TENANT_ORG_ADMIN = new InnerRole("TENANT_ORG_ADMIN");

    public static final InnerRole ANONYMOUS = new InnerRole("ANONYMOUS");

    public static final InnerRole DENIED = new InnerRole("DENIED");

    public InnerRole() {
        super();
    }

    public InnerRole(String value) {
        super(value);
    }

    public InnerRole(String value, String description) {
        super(value, description);
    }

    public static Set<InnerRole> all() {
        return SafeEnum.all(InnerRole.class);
    }

    public static InnerRole valueOf(String value) {
        return SafeEnum.valueOf(InnerRole.class, value);
    }
}
