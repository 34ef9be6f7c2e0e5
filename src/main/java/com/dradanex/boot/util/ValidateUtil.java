package com.dradanex.boot.util;

import cn.hutool.core.lang.Validator;

/**
 * 校验工具类
 */
public class ValidateUtil {

    private ValidateUtil() {
    }

    /**
     * 是否是IP地址（IPv4或IPv6）
     *
     * @param ip 字符串
     * @return 是否是IP
     */
    public static boolean isIp(String ip) {
        return Validator.isIpv4(ip) || Validator.isIpv6(ip);
    }
}
