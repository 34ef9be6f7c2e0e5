package com.dradanex.boot.excel.support.export;

import java.util.List;

/**
 * Excel 拆分监听者
 *
 */
public interface ExcelDataSplitListener<T> {

    /**
     * 初始化
     */
    void onInitialize();

    /**
     * 拆分一个新Sheet
     *
     * @param sheetIndex sheet序号，从0开始
     */
    void onNewSheet(int sheetIndex);

    /**
     * 分割数据处理
     *
     * @param sheetIndex sheet序号，从0开始
     * @param dataList   分割后的一页数据
     */
    void onSplit(int sheetIndex, List<T> dataList);

    /**
     * 一页sheet完成监听时，返回true，继续写入下一页
     *
     * @param sheetIndex sheet序号，从0开始
     * @return true写入下一页，false不继续写入
     */
    boolean onSheetFinish(int sheetIndex);

}
