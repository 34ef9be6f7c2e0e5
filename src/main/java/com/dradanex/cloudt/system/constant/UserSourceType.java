/*
 * Defines the fixed set of account source values as shared constants, each pairing a short stored
 * name with a Chinese display description, and turns a stored name back into a constant through
 * parse.
 */
package com.dradanex.cloudt.system.constant;

import com.dradanex.boot.base.SafeEnum;

/**
 * 账号来源类型
 *
 */
public final class UserSourceType extends SafeEnum<UserSourceType> {
    private static final long serialVersionUID = 707543390723559694L;

    public static final UserSourceType INIT = new UserSourceType("init", "系统初始化");
    public static final UserSourceType SYS = new UserSourceType("sys", "系统创建");
    public static final UserSourceType CREATE = new UserSourceType("crt", "用户创建");
    public static final UserSourceType REGISTER = new UserSourceType("reg", "用户注册");
    public static final UserSourceType WECHAT = new UserSourceType("wec", "微信注册");
    public static final UserSourceType OTHER = new UserSourceType("oth", "其它");

    public UserSourceType() {
    }

    public UserSourceType(String name) {
        super(name);
    }

    public UserSourceType(String name, String description) {
        super(name, description);
    }

    /**
     * Passes this class to SafeEnum.valueOf so the lookup is scoped to this type; the input is the
     * short code each constant was built with, such as "wec", not the constant's Java identifier.
     */
    public static UserSourceType parse(String name) {
        return UserSourceType.valueOf(UserSourceType.class, name);
    }
}
