package com.dradanex.boot.excel.config.tmpl;

/**
 * 模板及导入导出记录的存放方式
 */
public enum TmplRecordStorageType {
    /**
     * 不存放
     */
    EMPTY,
    /**
     * 记录到日志
     */
    LOG,
    /**
     * 存放到数据库
     */
    DATABASE
}
