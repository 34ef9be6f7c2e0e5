/*
 * Builds cache keys by concatenating the given parts.
 */
package com.dradanex.cloudt.context.util;

import org.springframework.lang.NonNull;

public class CacheUtil {
    private CacheUtil() {
    }

    /**
     * 拼装key
     *
     * @param params 前缀参数，需要依次拼装的前缀参数
     * @return key
     */
    public static String generateKeyForMethod(@NonNull String... params) {
        // No separator is used, so parts "ab","c" and "a","bc" both give "abc".
        return String.join("", params);
    }
}
