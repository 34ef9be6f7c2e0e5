package com.dradanex.boot.util;

import java.lang.reflect.Method;

import org.springframework.aop.framework.AopProxyUtils;

/**
 * 类工具
 */
public final class ClassUtil {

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

    /**
     * 获取类及其父类、接口中声明的方法
     *
     * @param clazz 类
     * @return 方法，clazz为null时为null
     */
    public static Method[] getDeclaredMethods(Class<?> clazz) {
        return cn.hutool.core.util.ClassUtil.getDeclaredMethods(clazz);
    }
}
