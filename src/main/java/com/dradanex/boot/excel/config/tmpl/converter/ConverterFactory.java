package com.dradanex.boot.excel.config.tmpl.converter;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;
import com.dradanex.boot.util.DatetimeUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.function.Function;

/**
 * Excel数据转换器（EasyExcel 2.x 不支持的java.time类型）
 */
public class ConverterFactory {

    private ConverterFactory() {
    }

    /**
     * 获取全部转换器
     *
     * @return 转换器
     */
    public static List<Converter<?>> getConvertersAll() {
        return List.of(
                new TemporalConverter<>(LocalDateTime.class, DatetimeUtil.FORMATTER_DATETIME, s -> LocalDateTime.parse(s, DatetimeUtil.FORMATTER_DATETIME)),
                new TemporalConverter<>(LocalDate.class, DatetimeUtil.FORMATTER_DATE, s -> LocalDate.parse(s, DatetimeUtil.FORMATTER_DATE))
        );
    }

    /**
     * 日期时间与字符串单元格之间的转换
     */
    static class TemporalConverter<T extends TemporalAccessor> implements Converter<T> {
        private final Class<T> type;
        private final DateTimeFormatter formatter;
        private final Function<String, T> parser;

        TemporalConverter(Class<T> type, DateTimeFormatter formatter, Function<String, T> parser) {
            this.type = type;
            this.formatter = formatter;
            this.parser = parser;
        }

        @Override
        public Class supportJavaTypeKey() {
            return type;
        }

        @Override
        public CellDataTypeEnum supportExcelTypeKey() {
            return CellDataTypeEnum.STRING;
        }

        @Override
        public T convertToJavaData(CellData cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
            return parser.apply(cellData.getStringValue().trim());
        }

        @Override
        public CellData convertToExcelData(T value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
            return new CellData(formatter.format(value));
        }
    }
}
