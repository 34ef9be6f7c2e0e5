package com.dradanex.boot.common.annotation.businessobject;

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
     */
    DEPRECATED_PLANNED("计划弃用"),
    /**
     * 已弃用
     */
    DEPRECATED("已弃用"),
    /**
     * 开发中
     */
    DEVELOPING("开发中"),
    /**
     * 其他
     */
    ELSE("其他"),
    ;

    private final String description;

    OperationStateEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
