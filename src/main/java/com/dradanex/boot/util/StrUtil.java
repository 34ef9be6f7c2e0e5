package com.dradanex.boot.util;

import cn.hutool.core.text.CharSequenceUtil;

/**
 * 字符串工具
 */
public final class StrUtil {

    private StrUtil() {
    }

    /**
     * 是否为空白
     *
     * @param str 字符串
     * @return 为null、空串或只有空白字符时为true
     */
    public static boolean isBlank(CharSequence str) {
        return CharSequenceUtil.isBlank(str);
    }

    /**
     * 是否不为空白
     *
     * @param str 字符串
     * @return 含有非空白字符时为true
     */
    public static boolean isNotBlank(CharSequence str) {
        return CharSequenceUtil.isNotBlank(str);
    }

    /**
     * 是否都不为空白
     *
     * @param strs 字符串
     * @return 每个都含有非空白字符时为true
     */
    public static boolean isAllNotBlank(CharSequence... strs) {
        return CharSequenceUtil.isAllNotBlank(strs);
    }

    /**
     * 为空白时返回默认值
     *
     * @param str        字符串
     * @param defaultStr 默认值
     * @return str为空白时为defaultStr，否则为str
     */
    public static String blankToDefault(CharSequence str, String defaultStr) {
        return CharSequenceUtil.blankToDefault(str, defaultStr);
    }
}
