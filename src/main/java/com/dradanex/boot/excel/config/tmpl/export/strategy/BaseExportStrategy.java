package com.dradanex.boot.excel.config.tmpl.export.strategy;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.common.param.FileInfoVO;
import com.dradanex.boot.excel.config.tmpl.export.CostTime;
import com.dradanex.boot.excel.config.tmpl.export.ExportCostTime;
import com.dradanex.boot.excel.config.tmpl.export.ExportStrategyParam;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.boot.excel.support.TmplDataExportWrapper;
import com.dradanex.boot.excel.util.ExcelUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.FileProvider;
import com.dradanex.boot.util.DatetimeUtil;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;
import com.dradanex.cloudt.system.dto.req.RecordResultSaveDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;

/**
 * 导出策略
 *
 */
abstract class BaseExportStrategy<R extends Serializable, P extends AbstractOrderQueryParam> implements ExportStrategy<R, P> {
    private static final Logger LOG = CloudtBootLoggerFactory.EXCEL_EXPORT.getLogger(BaseExportStrategy.class);

    protected static final Integer SHEET_ROW_MAX = 1000000;

    protected final FileProvider fileProvider;
    protected final SystemTmplDataSupport fsmTmplSupport;

    protected final ObjectMapper objectMapper;

    protected BaseExportStrategy(FileProvider fileProvider, SystemTmplDataSupport fsmTmplSupport, ObjectMapper objectMapper) {
        this.fileProvider = fileProvider;
        this.fsmTmplSupport = fsmTmplSupport;
        this.objectMapper = objectMapper;
    }

    /**
     * 更新单据，进度
     */
    protected void updateRate(long recordId, SysImportRateDTO rateDTO) {
        fsmTmplSupport.storeRate(recordId, rateDTO);
    }

    /**
     * 更新导出导入记录
     */
    protected void updateExportFinish(ExportStrategyParam<R, P> param, Long numSuc, File file, CostTime costTime) {
        Exception exp = null;
        if (param.getImportId() != null) {
            String fileCode = null;
            try {
                fileCode = uploadImportFile(file);
            } catch (Exception e) {
                exp = e;
            }

            RecordResultSaveDTO importResultDTO = RecordResultSaveDTO
                .builder()
                .recordId(param.getImportId())
                .success(exp == null)
                .numSuc(numSuc)
                .failMsg(exp == null ? "导出成功" : exp.getMessage())
                .fileCode(fileCode)
                .costTimeInfo(costTime == null ? null : costTime.shortSummary())
                .build();
            fsmTmplSupport.updateImportResult(importResultDTO);

            // 删除进度
            fsmTmplSupport.removeRate(param.getImportId());
        }


        // 并发限制
        fsmTmplSupport.updateLimiter(param.getTmplDTO(), false);
    }

    /**
     * 更新导出文件
     */
    protected void updateExportFile(ExportStrategyParam<R, P> param, File file, int fileIndex) {
        String fileCode = uploadImportFile(file);
        fsmTmplSupport.saveExportFile(param.getImportId(), fileCode, fileIndex);
    }


    /**
     * 转换并写入数据
     */
    protected void convertAndWrite(ExcelWriter excelWriter, WriteSheet sheet, TmplDataExportWrapper tmplWrapper,
                                   List<R> tempDataList, ExportCostTime costTime) {
        costTime.getConvertData().start();
        List<List<Object>> writeDataList = convertExportData(tempDataList, tmplWrapper);
        costTime.getConvertData().stop();

        costTime.getWriteData().start();
        excelWriter.write(writeDataList, sheet);
        costTime.getWriteData().stop();
    }

    /**
     * 转换数据体
     */
    private List<List<Object>> convertExportData(List<R> dataList, TmplDataExportWrapper tmplWrapper) {
        Class<? extends Serializable> dataType = CollUtil.isEmpty(dataList) ? null : dataList.get(0).getClass();
        List<String> fields = tmplWrapper.getTmplDTO().getAttributeFields();
        return objectMapper.convertValue(dataList, new TypeReference<List<Map<String, Object>>>() {
            })
            .stream()
            .map(data -> fields
                .stream()
                .filter(Objects::nonNull)
                .map(field -> getValue(data, field, dataType))
                .collect(Collectors.toList()))
            .collect(Collectors.toList());
    }

    /**
     * 上传导入导出结果文件
     */
    private String uploadImportFile(File file) {
        if (file != null) {
            if (file.length() == 0) {
                LOG.error("上传导入导出结果文件异常，文件{}为空！", file.getAbsolutePath());
                return null;
            }

            FileInfoVO uploadResult = fileProvider.upload(file);
            file.delete();
            if (uploadResult != null) {
                return uploadResult.getFileCode();
            } else {
                LOG.error("上传导入导出结果文件失败：{}", uploadResult);
                throw new BusinessException("文件服务异常");
            }
        }
        return null;
    }

    private Object getValue(Map<String, Object> data, String field, Class<?> dataType) {
        Object value = data.get(field);
        if (value == null && field.startsWith("extension.")) {
            Object extensionInfo = data.get("extensionInfo");
            if (extensionInfo instanceof Map) {
                value = ((Map<?, ?>) extensionInfo).get(field.substring("extension.".length()));
            }
        }
        return ExcelUtil.formatExportedValue(value, field, dataType);
    }

    /**
     * 创建写入器
     */
    protected ExcelWriter createExcelWriter(File file) {
        return ExcelUtil.normalizeExcelWriter(EasyExcel.write(file)).build();
    }

    /**
     * 创建 sheet
     *
     * @param index          sheet 编号
     * @param tmplWrapper 模板
     * @param colWidth       列宽
     * @param rowHeight      行高
     * @return sheet
     */
    protected WriteSheet createSheet(int index, TmplDataExportWrapper tmplWrapper, Integer colWidth, Short rowHeight) {
        if (colWidth == null) {
            colWidth = 18;
        }
        if (rowHeight == null) {
            rowHeight = 18;
        }
        //创建sheet
        ExcelWriterSheetBuilder sheetBuilder = EasyExcel.writerSheet(index)
            .sheetName("Sheet " + (index + 1))
            .registerWriteHandler(new SimpleRowHeightStyleStrategy(rowHeight, rowHeight));
        sheetBuilder = sheetBuilder.registerWriteHandler(new SimpleColumnWidthStyleStrategy(colWidth));

        if (tmplWrapper.isFieldFromFront()) {
            sheetBuilder.head(tmplWrapper.getTmplDTO().getAttributeTitles().stream().map(List::of)
                .collect(Collectors.toList()));
        } else {
            // 获取表头结构
            List<List<String>> headers = new ArrayList<>(tmplWrapper.getTmplDTO().getHeadRow());
            List<List<String>> subAttributes = CollUtil.sub(tmplWrapper.getTmplDTO().getAttributes(), 0, tmplWrapper.getTmplDTO().getHeadRow());
            if (CollUtil.isNotEmpty(subAttributes)) {
                for (int col = 0; col < subAttributes.get(0).size(); col++) {
                    List<String> header = new ArrayList<>();
                    for (int row = 0; row < subAttributes.size(); row++) {
                        List<String> tempRow = subAttributes.get(row);
                        if (col < tempRow.size()) {
                            header.add(tempRow.get(col));
                        }
                    }
                    headers.add(header);
                }
            }
            sheetBuilder.head(headers);
        }
        return sheetBuilder.build();
    }

    /**
     * 复制sheet表头
     */
    protected void copyHeaders(File file, int sheetNum, TmplDataExportWrapper tmplWrapper) throws Exception {
        if (tmplWrapper.getTmplSheet() == null || sheetNum < 1) {
            return;
        }
        if (file == null || !file.exists()) {
            LOG.warn("文件不存在，忽略头部复制：{}", file == null ? "" : file.getAbsolutePath());
            return;
        }
        LOG.info("copy header：{}", file.getAbsolutePath());
        if (file.isDirectory()) {
            throw new RuntimeException("文件为目录");
        }
        if (file.length() == 0) {
            LOG.warn("文件为空");
            return;
        }
        try (FileInputStream failFileInputStream = new FileInputStream(file)) {
            Workbook workBook = cn.hutool.poi.excel.ExcelUtil.getReader(failFileInputStream).getWorkbook();
            for (int i = 0; i < sheetNum; ++i) {
                Sheet sheet = workBook.getSheetAt(i);
                ExcelUtil.copyRows(
                    tmplWrapper.getTmplSheet(), sheet, 0,
                    tmplWrapper.getTmplDTO().getHeadRow() - 1,
                    Set.of(tmplWrapper.getTmplDTO().getFieldTypeRow() - 1)
                );

                if (CollUtil.isNotEmpty(tmplWrapper.getExtensionField())) {
                    Row row = sheet.getRow(0);
                    int colIndex = tmplWrapper.getTmplDTO().getAttributeFields().size() - tmplWrapper.getExtensionField().size();
                    Cell sourceCell = row.getCell(colIndex - 1);
                    for (String title : tmplWrapper.getExtensionField().values()) {
                        Cell cell = row.getCell(colIndex);
                        if (cell == null) {
                            cell = row.createCell(colIndex);
                        }
                        ExcelUtil.copyCell(sourceCell, cell);
                        cell.setCellType(CellType.STRING);
                        cell.setCellValue(title);
                        colIndex++;
                    }
                }
            }
            try (FileOutputStream failFileOutStream = new FileOutputStream(file)) {
                workBook.write(failFileOutStream);
                workBook.close();
            }
        }
    }

    /**
     * 构建文件
     *
     * @param param 导出参数
     * @return 导出文件
     */
    protected File createExportFile(ExportStrategyParam<R, P> param) {
        return createExportFile(param, null);
    }

    /**
     * 构建文件
     *
     * @param param 导出参数
     * @return 导出文件
     */
    protected File createExportFile(ExportStrategyParam<R, P> param, Integer order) {
        String fileName = param.getExportFileName();
        if (order != null) {
            fileName = fileName + "_" + order;
        }

        File fileDir = new File(System.getProperty("java.io.tmpdir") + File.separator + LocalDateTime.now().format(DatetimeUtil.FORMATTER_DATETIME_LONG));
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            throw new IllegalStateException("导出异常，创建临时文件夹" + fileDir.getAbsolutePath() + "失败");
        }
        File file = new File(fileDir, (fileName + ".xlsx"));
        file.delete();
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            throw new RuntimeException("创建临时文件失败", e);
        }
    }

    /**
     * 每个sheet中条数（最多是SHEET_ROW_MAX）
     */
    protected int sheetLimit(SysTmplDTO tmplDTO) {
        Integer limit = tmplDTO.getExportSheetLimit();
        if (limit == null) {
            return SHEET_ROW_MAX;
        }
        if (limit <= 0 || limit > SHEET_ROW_MAX) {
            throw new IllegalArgumentException(tmplDTO.getCode() + "参数" + limit + "不合法");
        }
        return limit;
    }
}
