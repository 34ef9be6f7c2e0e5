package com.dradanex.boot.web.common;

import org.springframework.lang.NonNull;

/**
 * 定制{@link org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping}：判断Bean类型是否作为请求处理器
 */
public interface RequestMappingHandlerMappingCustomizer {

    /**
     * 是否作为请求处理器（在默认判断之外的限制）
     *
     * @param beanType Bean类型
     * @return 为false时不作为请求处理器
     */
    boolean isHandler(@NonNull Class<?> beanType);
}
