package com.dradanex.boot.context;

import org.springframework.core.NamedInheritableThreadLocal;
import org.springframework.web.context.request.RequestAttributes;

/**
 * 请求上下文，可传递至子线程；优先于Spring的RequestContextHolder使用
 */
public class CloudtRequestContextHolder {

    private static final ThreadLocal<RequestAttributes> REQUEST_ATTRIBUTES =
            new NamedInheritableThreadLocal<>("Cloudt Request Context");

    private CloudtRequestContextHolder() {
    }

    public static RequestAttributes getRequestAttributes() {
        return REQUEST_ATTRIBUTES.get();
    }

    /**
     * 设置请求上下文
     *
     * @param attributes 请求上下文，为null时清除
     */
    public static void setRequestAttributes(RequestAttributes attributes) {
        if (attributes == null) {
            REQUEST_ATTRIBUTES.remove();
        } else {
            REQUEST_ATTRIBUTES.set(attributes);
        }
    }
}
