/*
 * Constant holder declaring one shared header name prefix.
 */
package com.dradanex.boot.openfeign.common;

public interface CloudtOpenFeignConstant {

    /**
     * 定义请求头前缀，用于在http请求中包含该前缀的请求头进行数据传递
     */
    String HEADER_CLOUDT_PREFIX = "X-Cloudt-";

}
