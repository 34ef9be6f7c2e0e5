package com.dradanex.boot.excel.common.param;

/**
 * 数量限制策略（单Sheet最大行数，和导出总数量的策略）
 */
public enum SheetLimitStrategy {
    /**
     * 导出内容全部写入一个表格中，即使表格行数超过一定数量，也不再新建表格
     */
    IGNORE,

    /**
     * 根据实际导出数量自动新建Sheet
     */
    NEW_SHEET,

    /**
     * 如果实际导出数量超过Sheet限制后，新建文件写入
     */
    NEW_FILE
}
