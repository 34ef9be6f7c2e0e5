package com.dradanex.boot.excel.support.export.strategy;

import com.dradanex.boot.excel.support.export.ExportContextParam;

import java.util.List;

/**
 * 无数据导出策略
 *
 */
public class IgnoreExportDataStrategy extends BaseExportDataStrategy {

    public IgnoreExportDataStrategy(ExportContextParam contextParam) {
        super(contextParam);
    }

    @Override
    void doWrite(List<List<Object>> data) {
        // nothing
    }
}
