package com.dradanex.boot.common.annotation.businessobject;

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

    BusinessParmObjectTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
