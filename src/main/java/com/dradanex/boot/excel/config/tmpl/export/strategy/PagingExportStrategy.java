package com.dradanex.boot.excel.config.tmpl.export.strategy;

import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.excel.common.param.SheetLimitStrategy;
import com.dradanex.boot.excel.config.tmpl.export.ExportCostTime;
import com.dradanex.boot.excel.config.tmpl.export.ExportStrategyParam;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.boot.excel.support.TmplDataExportWrapper;
import com.dradanex.boot.provider.FileProvider;
import com.dradanex.cloudt.common.base.PagingVO;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 分页查询数据并写入文件的导出策略，表格行数达到模板的限制（exportSheetLimit）后按{@link SheetLimitStrategy}处理：
 * 继续写入（IGNORE）、新建表格（NEW_SHEET）或新建文件（NEW_FILE）
 */
class PagingExportStrategy<R extends Serializable, P extends AbstractOrderQueryParam> extends BaseExportStrategy<R, P> {

    private final SheetLimitStrategy limitStrategy;

    PagingExportStrategy(FileProvider fileProvider, SystemTmplDataSupport fsmTmplSupport, ObjectMapper objectMapper,
                         SheetLimitStrategy limitStrategy) {
        super(fileProvider, fsmTmplSupport, objectMapper);
        this.limitStrategy = limitStrategy;
    }

    @Override
    public long export(ExportStrategyParam<R, P> param) throws Exception {
        final TmplDataExportWrapper tmplWrapper = param.getTmplExportWrapper();
        final ExportCostTime costTime = param.getCostTime();
        final int limit = limitStrategy == SheetLimitStrategy.IGNORE ? Integer.MAX_VALUE : sheetLimit(param.getTmplDTO());
        final Short rowHeight = (short) param.getRowHeight();
        final P queryParam = param.getQueryParam();
        final long total = param.getFirstPageData().getTotal();

        int fileIndex = 0;
        File file = createExportFile(param, limitStrategy == SheetLimitStrategy.NEW_FILE ? fileIndex + 1 : null);
        ExcelWriter writer = createExcelWriter(file);
        int sheetIndex = 0;
        WriteSheet sheet = createSheet(sheetIndex, tmplWrapper, param.getColWidth(), rowHeight);
        int sheetRows = 0;
        long count = 0;
        PagingVO<R> page = param.getFirstPageData();
        costTime.getPrepare().stop();
        try {
            while (page != null && !page.isEmpty()) {
                List<R> records = page.getRecords();
                int from = 0;
                while (from < records.size()) {
                    if (sheetRows >= limit) {
                        // 达到表格的行数限制
                        if (limitStrategy == SheetLimitStrategy.NEW_FILE) {
                            writer.finish();
                            copyHeaders(file, 1, tmplWrapper);
                            updateExportFile(param, file, fileIndex++);
                            file = createExportFile(param, fileIndex + 1);
                            writer = createExcelWriter(file);
                            sheetIndex = 0;
                        } else {
                            sheetIndex++;
                        }
                        sheet = createSheet(sheetIndex, tmplWrapper, param.getColWidth(), rowHeight);
                        sheetRows = 0;
                    }
                    int to = Math.min(records.size(), from + limit - sheetRows);
                    convertAndWrite(writer, sheet, tmplWrapper, records.subList(from, to), costTime);
                    sheetRows += to - from;
                    count += to - from;
                    from = to;
                }
                if (!param.isSync()) {
                    updateRate(param.getImportId(), SysImportRateDTO.builder()
                            .tmplCode(param.getTmplDTO().getCode())
                            .finish(false)
                            .total(total)
                            .count(count)
                            .numSuccess(count)
                            .build());
                }
                if (records.size() < queryParam.getSize() || count >= total) {
                    break;
                }
                // 下一页
                queryParam.setCurrent(queryParam.getCurrent() + 1);
                costTime.getQueryData().start();
                page = param.getDataProvider().apply(queryParam);
                costTime.getQueryData().stop();
            }
        } finally {
            writer.finish();
        }
        copyHeaders(file, sheetIndex + 1, tmplWrapper);
        updateExportFile(param, file, fileIndex);
        return count;
    }
}
