package com.dradanex.boot.excel.config.tmpl.export;

/**
 * 导出的耗时统计：准备、查询数据、转换数据、写入数据
 */
public class ExportCostTime extends CostTime {

    private final Stage prepare = stage("准备");
    private final Stage queryData = stage("查询数据");
    private final Stage convertData = stage("转换数据");
    private final Stage writeData = stage("写入数据");

    private ExportCostTime() {
    }

    /**
     * @return 新的统计
     */
    public static ExportCostTime getInstance() {
        return new ExportCostTime();
    }

    public Stage getPrepare() {
        return prepare;
    }

    public Stage getQueryData() {
        return queryData;
    }

    public Stage getConvertData() {
        return convertData;
    }

    public Stage getWriteData() {
        return writeData;
    }
}
