package com.dradanex.boot.excel.common.param;

import java.util.List;

/**
 * 分步读取的一批导入数据
 */
public class ImportDataModel {

    /**
     * 是否读取完毕（最后一批）
     */
    private final boolean finish;

    /**
     * 数据
     */
    private final List<Object> dataList;

    public ImportDataModel(boolean finish, List<Object> dataList) {
        this.finish = finish;
        this.dataList = dataList;
    }

    public boolean isFinish() {
        return finish;
    }

    public List<Object> getDataList() {
        return dataList;
    }
}
