package com.dradanex.boot.util;

/**
 * 字符串工具
 */
public class StrUtil extends cn.hutool.core.util.StrUtil {

    protected StrUtil() {
    }
}
