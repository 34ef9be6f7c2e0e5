package com.dradanex.boot.util;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.core.ResolvableType;

/**
 * 类工具
 */
public class ClassUtil extends cn.hutool.core.util.ClassUtil {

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
     * 获取对象的类型实现指定泛型接口（或继承泛型类）时的泛型参数
     *
     * @param obj          对象
     * @param genericClass 泛型接口或类
     * @return 泛型参数，未指定时为空数组
     */
    public static Type[] getTypeArguments(Object obj, Class<?> genericClass) {
        ResolvableType type = ResolvableType.forClass(getTargetClass(obj)).as(genericClass);
        if (type == ResolvableType.NONE) {
            return new Type[0];
        }
        return Arrays.stream(type.getGenerics())
                .filter(t -> t.resolve() != null)
                .map(ResolvableType::getType)
                .toArray(Type[]::new);
    }
}
