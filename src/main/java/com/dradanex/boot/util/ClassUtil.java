package com.dradanex.boot.util;

import java.lang.reflect.Method;

/**
 * 类工具
 */
public final class ClassUtil {

    private ClassUtil() {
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
