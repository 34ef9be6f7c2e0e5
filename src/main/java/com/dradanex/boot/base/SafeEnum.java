package com.dradanex.boot.base;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可扩展的枚举
 * <p>
 * 子类以public static final常量定义枚举值，业务可继承子类扩展新的值；按value判断相等
 *
 * @param <T> 枚举类型
 */
public abstract class SafeEnum<T extends SafeEnum<T>> implements Serializable {
    private static final long serialVersionUID = -4203728372497536224L;

    private static final Map<Class<?>, Set<?>> ALL_CACHE = new ConcurrentHashMap<>();

    /**
     * 值
     */
    private String value;

    /**
     * 描述
     */
    private String description;

    protected SafeEnum() {
    }

    protected SafeEnum(String value) {
        this(value, null);
    }

    protected SafeEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 获取枚举类定义的所有枚举值
     *
     * @param enumClass 枚举类
     * @param <T>       枚举类型
     * @return 枚举值
     */
    @SuppressWarnings("unchecked")
    public static <T extends SafeEnum<T>> Set<T> all(Class<T> enumClass) {
        return (Set<T>) ALL_CACHE.computeIfAbsent(enumClass, SafeEnum::loadAll);
    }

    /**
     * 根据值获取枚举
     *
     * @param enumClass 枚举类
     * @param value     值
     * @param <T>       枚举类型
     * @return 枚举，不存在时返回null
     */
    public static <T extends SafeEnum<T>> T valueOf(Class<T> enumClass, String value) {
        if (value == null) {
            return null;
        }
        for (T t : all(enumClass)) {
            if (value.equals(t.getValue())) {
                return t;
            }
        }
        return null;
    }

    private static Set<Object> loadAll(Class<?> enumClass) {
        Set<Object> values = new LinkedHashSet<>();
        for (Class<?> clazz = enumClass; clazz != null && clazz != SafeEnum.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && clazz.isAssignableFrom(field.getType())) {
                    try {
                        values.add(field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(value, ((SafeEnum<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
