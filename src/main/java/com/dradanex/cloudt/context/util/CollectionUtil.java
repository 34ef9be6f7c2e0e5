package com.dradanex.cloudt.context.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 生成由相同元素组成的列表
     *
     * @param value 元素
     * @param size  元素个数
     * @param <T>   元素类型
     * @return 可修改的列表
     */
    public static <T> List<T> toList(T value, int size) {
        return new ArrayList<>(Collections.nCopies(size, value));
    }
}
