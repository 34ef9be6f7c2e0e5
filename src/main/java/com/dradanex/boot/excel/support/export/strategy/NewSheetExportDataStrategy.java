/*
 * Writes exported rows into one temporary Excel file and starts a new sheet whenever the current
 * one reaches sheetDataLimit rows. initialize must run first to create the file and writer.
 * doWrite can then be called repeatedly, keeping the sheet index and row count between calls, and
 * exportToFile finishes the writer and returns the file.
 */
package com.dradanex.boot.excel.support.export.strategy;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.dradanex.boot.excel.support.export.ExportContextParam;
import com.dradanex.boot.excel.util.ExcelUtil;
import com.dradanex.boot.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 新Sheet导出策略
 *
 */
public class NewSheetExportDataStrategy extends BaseExportDataStrategy {

    private File excelFile;

    private ExcelWriter excelWriter;

    private int sheetIndex = 0;

    private WriteSheet sheet;

    private int dataRowCount = 0;

    public NewSheetExportDataStrategy(ExportContextParam contextParam) {
        super(contextParam);
    }

    @Override
    public void initialize() {
        super.initialize();

        this.excelFile = FileUtil.createTempFile(contextParam.getFileName());
        this.excelWriter = ExcelUtil.normalizeExcelWriter(EasyExcel.write(excelFile)).build();
    }

    @Override
    void doWrite(List<List<Object>> data) {
        if (sheet == null) {
            sheet = super.createSheet(sheetIndex);
        }

        // A previous batch may have filled the sheet exactly, so the next rows start a fresh one.
        if (dataRowCount >= sheetDataLimit) {
            sheetIndex += 1;
            sheet = super.createSheet(sheetIndex);

            dataRowCount = 0;
        }

        if (dataRowCount + data.size() > sheetDataLimit) {
            // With a limit of 100, a count of 80 and 250 rows, slices 0–20, 20–120, 120–220 and
            // 220–250 go to four sheets, leaving the count at 30.
            int startIndex = 0, endIndex = sheetDataLimit - dataRowCount;
            List<List<Object>> tempDataList = data.subList(startIndex, endIndex);
            while (endIndex < data.size()) {
                excelWriter.write(tempDataList, sheet);

                sheetIndex += 1;
                sheet = super.createSheet(sheetIndex);

                dataRowCount = 0;
                startIndex = endIndex;
                endIndex = startIndex + Math.min(data.size() - endIndex, sheetDataLimit);
                tempDataList = data.subList(startIndex, endIndex);
                dataRowCount += tempDataList.size();
            }
            excelWriter.write(tempDataList, sheet);
        } else {
            excelWriter.write(data, sheet);
            dataRowCount += data.size();
        }
    }

    @Override
    public File exportToFile() {
        // Finishing flushes the workbook to disk, and the writer cannot be used afterwards.
        excelWriter.finish();
        return excelFile;
    }
}
