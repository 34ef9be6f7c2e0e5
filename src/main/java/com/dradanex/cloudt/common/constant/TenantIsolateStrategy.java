package com.dradanex.cloudt.common.constant;

/**
 * 租户数据隔离策略
 */
public enum TenantIsolateStrategy {
    /**
     * 不隔离
     */
    NONE,
    /**
     * 字段隔离
     */
    FIELD,
    /**
     * schema隔离
     */
    SCHEMA,
    /**
     * 数据库隔离
     */
    DATABASE;

    /**
     * 解析策略，忽略大小写
     *
     * @param strategy 策略名称
     * @return 策略，无法解析时返回null
     */
    public static TenantIsolateStrategy parse(String strategy) {
        if (strategy == null) {
            return null;
        }
        for (TenantIsolateStrategy value : values()) {
            if (value.name().equalsIgnoreCase(strategy.trim())) {
                return value;
            }
        }
        return null;
    }
}
