package com.dradanex.boot.util;

import com.dradanex.boot.SpringContextHolder;

/**
 * Cloudt Boot 工具类
 */
public class CloudtBootUtil {

    private CloudtBootUtil() {
    }

    /**
     * 获取框架版本，取自jar包的Implementation-Version
     *
     * @return 版本号，未知时返回null
     */
    public static String getVersion() {
        return SpringContextHolder.class.getPackage().getImplementationVersion();
    }
}
