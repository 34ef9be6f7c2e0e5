package com.dradanex.boot.util;

import java.lang.reflect.Array;
import java.util.function.Consumer;

/**
 * 对象工具类
 */
public class ObjUtil extends cn.hutool.core.util.ObjUtil {

    protected ObjUtil() {
    }

    /**
     * 展开对象：数组、集合逐个元素处理，其它对象直接处理
     *
     * @param obj      对象
     * @param consumer 处理元素
     */
    public static void unwrap(Object obj, Consumer<Object> consumer) {
        if (obj == null) {
            return;
        }
        if (obj instanceof Iterable) {
            for (Object item : (Iterable<?>) obj) {
                unwrap(item, consumer);
            }
            return;
        }
        if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                unwrap(Array.get(obj, i), consumer);
            }
            return;
        }
        consumer.accept(obj);
    }
}
