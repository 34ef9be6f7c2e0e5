package com.dradanex.boot.excel.util;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.dradanex.boot.excel.config.tmpl.converter.ConverterFactory;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Excel工具类（在hutool的{@link cn.hutool.poi.excel.ExcelUtil}之上）
 */
public class ExcelUtil extends cn.hutool.poi.excel.ExcelUtil {

    protected ExcelUtil() {
    }

    /**
     * 转换导出数据用的ObjectMapper：日期时间转为字符串（yyyy-MM-dd HH:mm:ss），Long转为字符串
     *
     * @return ObjectMapper
     */
    public static ObjectMapper buildObjectMapper() {
        return ObjectMapperFactory.builderInstance().build();
    }

    /**
     * 格式化导出的值：单元格不支持的类型转为字符串，集合以逗号连接
     *
     * @param value    值
     * @param field    字段
     * @param dataType 数据类型
     * @return 写入单元格的值
     */
    public static Object formatExportedValue(Object value, String field, Class<?> dataType) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date) {
            return value;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(t -> t == null ? "" : t.toString()).collect(Collectors.joining(","));
        }
        return value.toString();
    }

    /**
     * 统一的写入器设置：注册转换器、去除空格
     *
     * @param builder 写入器构造器
     * @return 写入器构造器
     */
    public static ExcelWriterBuilder normalizeExcelWriter(ExcelWriterBuilder builder) {
        for (Converter<?> converter : ConverterFactory.getConvertersAll()) {
            builder.registerConverter(converter);
        }
        return builder.autoTrim(true);
    }

    /**
     * 复制行（值、样式及行高）
     *
     * @param source     源表格
     * @param target     目标表格
     * @param startRow   开始行（从0开始）
     * @param endRow     结束行（含）
     * @param ignoreRows 不复制的行
     */
    public static void copyRows(Sheet source, Sheet target, int startRow, int endRow, Set<Integer> ignoreRows) {
        for (int i = startRow; i <= endRow; i++) {
            Row sourceRow = source.getRow(i);
            if (sourceRow == null || (ignoreRows != null && ignoreRows.contains(i))) {
                continue;
            }
            Row targetRow = target.getRow(i) == null ? target.createRow(i) : target.getRow(i);
            targetRow.setHeight(sourceRow.getHeight());
            for (int col = 0; col < sourceRow.getLastCellNum(); col++) {
                Cell sourceCell = sourceRow.getCell(col);
                if (sourceCell != null) {
                    copyCell(sourceCell, targetRow.getCell(col) == null ? targetRow.createCell(col) : targetRow.getCell(col));
                }
            }
        }
    }

    /**
     * 复制单元格的样式及值（可在不同的工作簿之间）
     *
     * @param source 源单元格，为空时忽略
     * @param target 目标单元格
     */
    public static void copyCell(Cell source, Cell target) {
        if (source == null || target == null) {
            return;
        }
        CellStyle style = target.getSheet().getWorkbook().createCellStyle();
        style.cloneStyleFrom(source.getCellStyle());
        target.setCellStyle(style);
        switch (source.getCellType()) {
            case STRING:
                target.setCellValue(source.getStringCellValue());
                break;
            case NUMERIC:
                target.setCellValue(source.getNumericCellValue());
                break;
            case BOOLEAN:
                target.setCellValue(source.getBooleanCellValue());
                break;
            case FORMULA:
                target.setCellFormula(source.getCellFormula());
                break;
            default:
                break;
        }
    }
}
