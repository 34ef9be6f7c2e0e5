package com.dradanex.boot.excel.support.export;

import cn.hutool.core.collection.CollUtil;

import java.util.List;

/**
 * Excel文件中写入数据，超过限制条数，自动拆分到多个sheet页中
 */
public class ExcelDataSplitter<T> {

    /**
     * 单页Sheet内最大数据量
     */
    private final int sheetDataLimit;

    /**
     * 拆分监听者
     */
    private final ExcelDataSplitListener<T> listener;

    /**
     * 是否已初始化，初始化仅可调用1次
     */
    private boolean initialized;

    /**
     * 是否已经停止继续分割，固定true不再接收数据
     */
    private boolean finished;

    /**
     * 已拆分到的Sheet索引
     */
    private int sheetIndex;

    /**
     * 当前Sheet已写入的数据条数
     */
    private int sheetSize;

    public ExcelDataSplitter(int sheetDataLimit, ExcelDataSplitListener<T> listener) {
        this.sheetDataLimit = sheetDataLimit;
        this.listener = listener;

        this.initialized = false;
        this.sheetIndex = -1;
        this.sheetSize = 0;
    }

    /**
     * 写入数据
     */
    public void accept(List<T> dataList) {
        if (CollUtil.isEmpty(dataList) || finished) {
            return;
        }

        if (!initialized) {
            listener.onInitialize();
            initialized = true;
        }

        if (sheetSize == 0) {
            newSheet();
        }

        splitData(dataList);
    }

    private void splitData(List<T> dataList) {
        if (CollUtil.isEmpty(dataList)) {
            return;
        }

        if (sheetSize == sheetDataLimit) {
            boolean continueSplit = listener.onSheetFinish(sheetIndex);
            if (!continueSplit) {
                finished = true;
                return;
            }
            newSheet();
        }

        if (sheetSize + dataList.size() <= sheetDataLimit) {
            acceptData(dataList);
            return;
        }

        int endIndex = sheetDataLimit - sheetSize;
        acceptData(dataList.subList(0, endIndex));

        splitData(dataList.subList(endIndex, dataList.size()));
    }

    private void acceptData(List<T> dataList) {
        listener.onSplit(sheetIndex, dataList);
        sheetSize += dataList.size();
    }

    private void newSheet() {
        sheetIndex += 1;
        listener.onNewSheet(sheetIndex);
        sheetSize = 0;
    }

}
