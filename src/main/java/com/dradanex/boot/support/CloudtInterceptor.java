package com.dradanex.boot.support;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 框架的Spring MVC拦截器：此类型的Bean由Web自动配置加入MVC的拦截器（按{@link org.springframework.core.Ordered}、{@code @Order}排序）
 */
public interface CloudtInterceptor extends HandlerInterceptor {
}
