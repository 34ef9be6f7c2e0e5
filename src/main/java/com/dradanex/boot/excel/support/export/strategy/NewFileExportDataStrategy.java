package com.dradanex.boot.excel.support.export.strategy;

import com.dradanex.boot.excel.support.export.ExportContextParam;

import java.util.List;

/**
 * 新文件导出策略
 *
 */
public class NewFileExportDataStrategy extends BaseExportDataStrategy {

    public NewFileExportDataStrategy(ExportContextParam contextParam) {
        super(contextParam);
    }

    @Override
    void doWrite(List<List<Object>> data) {
    }
}
