package com.dradanex.boot.common.annotation.businessobject;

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
     */
    PRIVATE_DOMAIN("领域私有"),
    /**
     * 指定业务私有
     */
    PRIVATE_BUSINESS("指定业务私有"),
    /**
     * 测试私有
     */
    PRIVATE_TEST("测试私有"),
    /**
     * 其他
     */
    ELSE("其他"),
    ;

    private final String description;

    OperationScopeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
