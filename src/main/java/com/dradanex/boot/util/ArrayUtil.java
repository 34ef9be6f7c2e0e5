/*
 * Adds a varargs helper to Hutool's ArrayUtil that returns its arguments as an array.
 */
package com.dradanex.boot.util;

/**
 * 数组工具
 *
 */
public final class ArrayUtil extends cn.hutool.core.util.ArrayUtil {

    private ArrayUtil(){}

    public static <T> T[] toArray(T... data) {
        return data;
    }
}
