package com.dradanex.cloudt.system.constant;

/**
 * 数据权限（新版规则）的类型
 */
public enum DataPermissionType {
    /**
     * 按菜单及操作匹配
     */
    MENU_OPERATION_RULE,
    /**
     * 按业务操作匹配
     */
    BUSINESS_OPERATION_RULE,
    /**
     * 按业务对象匹配
     */
    BUSINESS_OBJECT_RULE
}
