package com.dradanex.boot.excel.common.support;

/**
 * 模板相关常量
 *
 */
public class TmplConstants {

    /**
     * 模板的缓存键
     * TMPL_CODE： 模板编码
     */
    public static final String KEY_TMPL = "system:tmpl:{TMPL_CODE}";

    private TmplConstants() {}
}
