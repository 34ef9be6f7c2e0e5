package com.dradanex.boot.util;

import org.springframework.aop.framework.AopProxyUtils;

/**
 * 类工具
 */
public class ClassUtil {

    private ClassUtil() {
    }

    /**
     * 获取对象的目标类（去掉代理）
     *
     * @param obj 对象
     * @return 目标类
     */
    public static Class<?> getTargetClass(Object obj) {
        return AopProxyUtils.ultimateTargetClass(obj);
    }
}
