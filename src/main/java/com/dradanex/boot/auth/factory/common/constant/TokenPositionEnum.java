package com.dradanex.boot.auth.factory.common.constant;

/**
 * token在请求中的位置
 */
public enum TokenPositionEnum {
    /**
     * 请求头
     */
    HEADER
}
