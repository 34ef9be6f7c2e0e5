package com.dradanex.boot.spi.support;

/**
 * 供应商来源
 *
 */
enum Source {
    /**
     * classes
     */
    CLASSES,
    /**
     * lib
     */
    LIB,
    /**
     * 配置
     */
    CONFIG
}
