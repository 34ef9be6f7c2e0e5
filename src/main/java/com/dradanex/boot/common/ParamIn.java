package com.dradanex.boot.common;

/**
 * HTTP 请求参数位置
 * <p>
 * QUERY：URL中的查询参数；
 * <br/>FORM：表单参数；
 * <br/>BODY：Body中的JSON参数；
 * <br/>HEADER：Header中的参数；
 * <br/>COOKIE：Cookie中的参数。
 */
public enum ParamIn {
    /**
     * 请求参数 (QUERY) : URL中的查询参数
     */
    QUERY,

    /**
     * 请求表单 (FORM) : 表单参数
     */
    FORM,

    /**
     * JSON请求体 (BODY) : Body中的JSON参数
     */
    BODY,

    /**
     * HTTP请求头 （HEADER）
     */
    HEADER,

    /**
     * COOKIE参数 (COOKIE) : Cookie中的参数
     */
    COOKIE
}
