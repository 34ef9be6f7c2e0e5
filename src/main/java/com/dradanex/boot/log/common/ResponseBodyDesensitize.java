/*
 * Pluggable masking of response bodies, selected per handler method and servlet request, returning
 * the replacement body object.
 */
package com.dradanex.boot.log.common;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

/**
 * 响应体脱敏扩展，support返回true时对响应体调用desensitize
 */
public interface ResponseBodyDesensitize {

    boolean support(Method method, HttpServletRequest request);

    Object desensitize(Object body);
}
