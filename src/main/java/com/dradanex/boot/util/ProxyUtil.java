package com.dradanex.boot.util;

import org.springframework.aop.framework.AopProxyUtils;

/**
 * 代理工具类
 */
public class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * 获取Spring代理（AOP）的目标对象，非Spring代理时返回原对象
     *
     * @param bean Spring Bean
     * @return 目标对象
     */
    public static Object getTargetBeanForSpring(Object bean) {
        Object current = bean;
        Object target = AopProxyUtils.getSingletonTarget(current);
        while (target != null) {
            current = target;
            target = AopProxyUtils.getSingletonTarget(current);
        }
        return current;
    }
}
