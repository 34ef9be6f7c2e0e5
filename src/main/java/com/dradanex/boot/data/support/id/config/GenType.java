package com.dradanex.boot.data.support.id.config;

/**
 * <p>Description: ID生成器类型</p>
 */
public enum GenType {

    /**
     * 雪花算法（hutool Snowflake）
     */
    SNOWFLAKE,

    /**
     * 百度uid-generator（缓存式）
     */
    UID_GENERATOR,
}
