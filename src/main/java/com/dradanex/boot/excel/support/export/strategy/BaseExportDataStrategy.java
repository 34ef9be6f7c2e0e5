package com.dradanex.boot.excel.support.export.strategy;

import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.excel.support.export.ExportContextParam;
import com.dradanex.boot.excel.support.export.ExportDataStrategy;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * 导出数据策略基类
 *
 */
abstract class BaseExportDataStrategy implements ExportDataStrategy {

    private final static Logger logger = CloudtBootLoggerFactory.EXCEL_EXPORT.getLogger(BaseExportDataStrategy.class);

    protected final ExportContextParam contextParam;

    protected int sheetDataLimit;

    public BaseExportDataStrategy(ExportContextParam contextParam) {
        this.contextParam = contextParam;
    }

    @Override
    public void initialize() {
        this.sheetDataLimit = getSheetDataLimit();
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    /**
     * 写入数据
     */
    abstract void doWrite(List<List<Object>> data);

    @Override
    public void writeData(List<List<Object>> data) {
        doWrite(data);
    }

    @Override
    public File exportToFile() {
        return null;
    }

    /**
     * 创建Sheet
     */
    protected WriteSheet createSheet(int sheetIndex) {
        ExcelWriterSheetBuilder sheetBuilder = EasyExcel.writerSheet(sheetIndex).sheetName("Sheet " + (sheetIndex + 1));
        if (contextParam.isFieldFromTmpl()) {
            sheetBuilder.relativeHeadRowIndex(contextParam.getTmplDTO().getHeadRow() - 1);
        } else {
            sheetBuilder.head(contextParam.getTmplDTO().getAttributeTitles().stream().map(List::of).collect(Collectors.toList()));
        }
        return sheetBuilder.build();
    }

    protected int getSheetDataLimit() {
        Integer limit = contextParam.getTmplDTO().getExportSheetLimit();
        if (limit == null) {
            return 1000000;
        }
        if (limit > 0 && limit <= 1000000) {
            return limit;
        }
        throw new IllegalArgumentException(CharSequenceUtil.blankToDefault(contextParam.getTmplCode(), "")
                + "sheet页数据量参数" + limit + "不合法，取值范围1~1000000");
    }

}
