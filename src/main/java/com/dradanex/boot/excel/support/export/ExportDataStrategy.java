package com.dradanex.boot.excel.support.export;

import java.io.File;
import java.util.List;

/**
 * 数据导出策略
 *
 */
public interface ExportDataStrategy {

    /**
     * 初始化执行
     */
    void initialize();

    /**
     * 是否可以继续写数据
     *
     */
    boolean canWrite();

    /**
     * 写入数据
     */
    void writeData(List<List<Object>> data);

    /**
     * 导出为文件
     */
    File exportToFile();

}
