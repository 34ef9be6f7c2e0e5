/*
 * Pluggable masking of request bodies, selected per handler method and servlet request, returning
 * the replacement body object.
 */
package com.dradanex.boot.log.common;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求体脱敏扩展，support返回true时对请求体调用desensitize
 */
public interface RequestBodyDesensitize {

    boolean support(Method method, HttpServletRequest request);

    Object desensitize(Object body);
}
