package com.dradanex.boot.common.constant;

/**
 * 新旧版本的兼容模式
 */
public enum CompatibleModeEnum {
    /**
     * 旧版本
     */
    OLDEST,
    /**
     * 最新版本
     */
    LATEST
}
