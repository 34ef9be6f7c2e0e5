package com.dradanex.cloudt.context.util;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
