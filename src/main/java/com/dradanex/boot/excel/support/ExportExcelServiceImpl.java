/*
 * Streams paged query results into an xlsx spreadsheet written straight to an HTTP response, and
 * can expand each main record into one row per detail item. The public export methods run execute
 * on the task executor. execute validates and normalises the query parameter, sets the download
 * headers, builds an EasyExcel writer with the shared converters and hands it to writeData.
 * writeData builds a single header row from the main, detail and extension columns, then calls the
 * data service page by page until a limit, a short page or the reported total ends the loop. The
 * query parameter's current and size are changed in place during the export.
 */
package com.dradanex.boot.excel.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.excel.common.ExportExcelService;
import com.dradanex.boot.excel.common.param.AbstractExportQueryParam;
import com.dradanex.boot.excel.common.support.ExcelExportProperties;
import com.dradanex.boot.excel.config.tmpl.converter.ConverterFactory;
import com.dradanex.boot.excel.util.ExcelUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.base.PagingVO;
import com.dradanex.cloudt.common.base.param.ExportColumnParam;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.ContentDisposition;
import org.springframework.util.StopWatch;

/**
 * Excel导出服务<br>
 *
 */
public class ExportExcelServiceImpl<T extends AbstractExportQueryParam, R extends Serializable, E extends Serializable> implements ExportExcelService<T, R, E> {

    private static final Logger logger = CloudtBootLoggerFactory.EXCEL_EXPORT.getLogger(ExportExcelServiceImpl.class);
    private final ExcelExportProperties exportExcelProperties;
    private final TaskExecutor taskExecutor;
    private final ObjectMapper objectMapper;
    /**
     * Pattern for the default file name: 17 digits running from year down to millisecond.
     */
    private final DateTimeFormatter formatterLong = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * 数据转换器
     */
    private List<Converter<?>> converters;

    public ExportExcelServiceImpl(ExcelExportProperties exportExcelProperties, TaskExecutor taskExecutor) {
        this.exportExcelProperties = exportExcelProperties;
        this.taskExecutor = taskExecutor;
        // This mapper turns records into maps for cell lookup and also serialises the JSON failure
        // body.
        objectMapper = ExcelUtil.buildObjectMapper();
    }

    @Override
    public Boolean exportSync(T queryParam, HttpServletResponse response, Function<T, PagingVO<R>> dataService) {
        try {
            // Blocks until the async export finishes; failures inside the export are already
            // handled by its exceptionally stage, so this catch mainly covers an interrupted or
            // cancelled wait.
            return this.export(queryParam, response, dataService).get();
        } catch (Exception e) {
            throw new BusinessException("\u5bfc\u51fa\u5931\u8d25", e);
        }
    }

    @Override
    public CompletableFuture<Boolean> export(T queryParam, HttpServletResponse response, Function<T, PagingVO<R>> dataService) {
        // A null detail function gives one row per main record, and checkBeforeExport then rejects
        // any requested detail columns.
        return this.export(queryParam, response, dataService, null);
    }

    @Override
    public Boolean exportSync(T queryParam, HttpServletResponse response, Function<T, PagingVO<R>> dataService, Function<R, List<E>> detailData) {
        try {
            return this.export(queryParam, response, dataService, detailData).get();
        } catch (Exception e) {
            throw new BusinessException("\u5bfc\u51fa\u5931\u8d25", e);
        }
    }

    @Override
    public CompletableFuture<Boolean> export(T queryParam, HttpServletResponse response, Function<T, PagingVO<R>> dataService, Function<R, List<E>> detailData) {
        // execute runs on the task executor, not the request thread, so the response is written
        // from that thread.
        return CompletableFuture.supplyAsync(() -> this.execute(queryParam, response, dataService, detailData), this.taskExecutor)
                .exceptionally(e -> {
                    logger.error("\u5bfc\u51faexcel\u6587\u4ef6\u5931\u8d25", e);

                    // reset drops the spreadsheet headers and any buffered output so the JSON body
                    // replaces them; under the servlet API it throws IllegalStateException if the
                    // response is already committed.
                    response.reset();
                    response.setContentType("application/json");
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    try {
                        response.getWriter().println(objectMapper.writeValueAsString(ApiResult.fail("\u5bfc\u51fa\u6587\u4ef6\u5931\u8d25")));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // The future completes with true on this path as well, so the failure shows
                    // only in the JSON body and the log.
                    return true;
                });
    }


    private boolean execute(T queryParam, HttpServletResponse response, Function<T, PagingVO<R>> dataService, Function<R, List<E>> detailData) {
        logger.info("\u5f00\u59cb\u5bfc\u51fa\u6570\u636e...");
        final StopWatch watch = new StopWatch();
        watch.start();
        // Validation runs before any header is set, so a rejected parameter leaves the response
        // untouched for the failure handler.
        this.checkBeforeExport(queryParam, detailData);

        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // A blank name falls back to the timestamp plus .xlsx; a caller-supplied name is used
        // exactly as given, with no extension added.
        String fileName = CharSequenceUtil.blankToDefault(queryParam.getFileName(), this.formatterLong.format(LocalDateTime.now()) + ".xlsx");
        // Giving a UTF-8 charset makes Spring emit an encoded filename* parameter, so non-ASCII
        // names survive.
        response.setHeader(
                "Content-Disposition"
                , ContentDisposition.builder("attachment").filename(fileName, StandardCharsets.UTF_8).build().toString()
        );

        ServletOutputStream outputStream = null;
        try {
            outputStream = response.getOutputStream();
        } catch (IOException e) {
            // If the stream cannot be obtained, the export stops before any spreadsheet content
            // exists.
            throw new BusinessException("\u5bfc\u51fa\u6570\u636e\u5f02\u5e38");
        }

        // writeExcelOnException asks EasyExcel to still emit the workbook when writing fails
        // partway.
        ExcelWriterBuilder excelWriterBuilder = EasyExcelFactory.write(outputStream)
                .useDefaultStyle(true)
                .autoTrim(true)
                .writeExcelOnException(true);
        // The converter list is loaded once and cached, then registered on every new writer.
        for (Converter<?> converter : this.getConverters()) {
            excelWriterBuilder.registerConverter(converter);
        }
        ExcelWriter excelWriter = excelWriterBuilder.build();

        StopWatch watchData = null;
        try {
            watchData = this.writeData(excelWriter, queryParam, dataService, detailData);
        } finally {
            // finish runs in finally so the workbook is closed and flushed even when writeData
            // throws; without it the response would be truncated.
            excelWriter.finish();
        }

        watch.stop();
        // The second figure covers only time spent in dataService calls, and the first covers the
        // whole export.
        logger.info("\u5bfc\u51fa\u6570\u636e\u7ed3\u675f\uff0c\u5171\u7528\u65f6{}s\uff0c\u5176\u4e2d\u67e5\u8be2\u4e1a\u52a1\u6570\u636e\u5171\u7528\u65f6{}s\uff01"
                , watch.getTotalTimeSeconds(), watchData.getTotalTimeSeconds());

        return true;
    }

    /**
     * 导出数据前的检查
     */
    private void checkBeforeExport(T queryParam, Function<R, List<E>> detailData) {
        if (queryParam == null) {
            throw new BusinessException("\u672a\u77e5\u5bfc\u51fa\u5217");
        }

        // A null or non-positive page becomes 1; for example 0 becomes 1.
        queryParam.setCurrent(NumberUtil.max(1, ObjectUtil.defaultIfNull(queryParam.getCurrent(), 1)));
        // A null size becomes 10 and is then raised to 50, so any size below 50 becomes 50 (20
        // becomes 50, while 200 stays 200).
        queryParam.setSize(NumberUtil.max(50, ObjectUtil.defaultIfNull(queryParam.getSize(), 10)));

        // Main columns are required, because they form the start of the header and of every row.
        if (CollUtil.isEmpty(queryParam.getExportColumn())) {
            throw new BusinessException("\u672a\u77e5\u5bfc\u51fa\u5217");
        }

        // Detail columns can only be filled when there is a function to fetch details.
        if (CollUtil.isNotEmpty(queryParam.getExportDetailColumn()) && detailData == null) {
            throw new BusinessException("\u65e0\u6cd5\u83b7\u53d6\u8be6\u7ec6\u6570\u636e");
        }
    }

    /**
     * The returned stopwatch records only dataService calls, with one start/stop task per page
     * fetched.
     */
    private StopWatch writeData(ExcelWriter excelWriter, T queryParam, Function<T, PagingVO<R>> dataService, Function<R, List<E>> detailData) {
        ExcelWriterSheetBuilder sheetBuilder = new ExcelWriterSheetBuilder(excelWriter);
        sheetBuilder.sheetName("\u5bfc\u51fa\u6570\u636e");

        // Null means no limit on the number of written rows.
        final Long limit = this.obtainLimitSize();
        Map<String, String> headersMain = this.convertHeaders(null, queryParam.getExportColumn());
        Map<String, String> headersDetail = this.convertHeaders(null, queryParam.getExportDetailColumn());
        // Extension keys carry the extension. prefix, and obtainExtensionValues strips it off
        // again before lookup.
        Map<String, String> headersExtension = this.convertHeaders("extension.", queryParam.getExtensionColumn());

        // A copy is made only when extra groups exist, so the values view of headersMain is never
        // changed.
        Collection<String> titles = headersMain.values();
        if (!headersDetail.isEmpty()) {
            titles = new ArrayList<>(titles);
            titles.addAll(headersDetail.values());
        }
        if (!headersExtension.isEmpty()) {
            titles = new ArrayList<>(titles);
            titles.addAll(headersExtension.values());
        }

        // EasyExcel takes the head as a list of columns, each a list of header rows, so wrapping
        // each title gives one header row.
        List<List<String>> head = titles.stream().map(List::of).collect(Collectors.toList());

        sheetBuilder.head(head);
        WriteSheet sheet = sheetBuilder.build();

        final StopWatch watch = new StopWatch();

        watch.start();
        PagingVO<R> data = dataService.apply(queryParam);
        watch.stop();

        Set<String> fieldsMain = headersMain.keySet();
        Set<String> fieldsDetail = headersDetail.keySet();
        Set<String> fieldsExtension = headersExtension.keySet();

        List<List<Object>> records = null;
        // The first fetch already used current, so later fetches go current+1, current+2 and so
        // on.
        int page = queryParam.getCurrent() + 1;
        long num = 0;
        long mainNum = 0;

        while (data != null && CollUtil.isNotEmpty(data.getRecords())) {
            // num is passed so the batch can be cut to the rows still allowed under the limit.
            records = this.convertRecords(data.getRecords(), fieldsMain, fieldsDetail, fieldsExtension, detailData, limit, num);
            num += records.size();
            // mainNum counts main records, while num counts written rows, which include detail
            // expansion.
            mainNum += data.getRecords().size();
            excelWriter.write(records, sheet);

            // Stops on reaching the row limit, on a page shorter than size, or when main records
            // equal the total; for example with size 50 and total 120, pages of 50, 50 and 20 end
            // at the third.
            if ((limit != null && num >= limit) || queryParam.getSize() > data.getRecords().size() || mainNum == data.getTotal()) {
                break;
            }

            //重新设置当前页码
            queryParam.setCurrent(page++);

            watch.start();
            data = dataService.apply(queryParam);
            watch.stop();
        }

        // When nothing was written, a null write still produces the sheet with its header.
        if (num == 0) {
            excelWriter.write(null, sheet);
        }

        return watch;
    }

    /**
     * 获取导出数据限制条数<br>
     *
     * @return 限制条数，未设置或无效时返回null
     */
    private Long obtainLimitSize() {
        final Long limit = this.exportExcelProperties.getExportLimit();

        // A zero or negative setting counts as no limit.
        return limit == null || limit < 1 ? null : limit;
    }

    /**
     * Maps field to title in insertion order, so keySet and values line up by column; blank fields
     * are skipped, and a repeated field keeps its first position but takes the last title.
     */
    private Map<String, String> convertHeaders(String fieldPrefix, List<ExportColumnParam> columnParams) {
        if (CollUtil.isEmpty(columnParams)) {
            return Collections.emptyMap();
        }
        Map<String, String> headerMap = new LinkedHashMap<>(columnParams.size());

        for (ExportColumnParam column : columnParams) {
            if (CharSequenceUtil.isNotBlank(column.getField())) {
                headerMap.put(ObjectUtil.defaultIfNull(fieldPrefix, "") + column.getField(), column.getTitle());
            }
        }

        return headerMap;
    }

    /**
     * 转换数据
     *
     * @return 以重复的主内容扩展详细内容，最后以详细内容为一行
     */
    private List<List<Object>> convertRecords(List<R> dataList, Set<String> fieldsMain, Set<String> fieldsDetail, Set<String> extensionFields, Function<R, List<E>> detailData, Long limit, Long num) {
        if (CollUtil.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        // The class of the first record is used to format every record in the batch.
        final Class<?> dataClass = dataList.get(0).getClass();

        // Cuts by main records: with limit 100, num 80 and 50 records, only the first 20 are kept.
        if (limit != null && num + dataList.size() > limit) {
            //重新调整数据集限制
            dataList = CollUtil.sub(dataList, 0, (int) (limit - num));
        }

        // Without a detail function, each record gives one row of main values followed by
        // extension values.
        if (detailData == null) {
            //直接将集合对象转换为map对象
            return objectMapper.convertValue(dataList, new TypeReference<List<Map<String, Object>>>() {
                    }).stream().map(recordMap -> {
                        //获取主数据
                        List<Object> values = fieldsMain.stream().map(d -> this.getValue(recordMap, d, dataClass)).collect(Collectors.toList());
                        //扩展信息
                        values.addAll(
                                this.obtainExtensionValues(recordMap, extensionFields, dataClass)
                        );

                        return values;
                    }).collect(Collectors.toList());
        }

        List<List<Object>> valueList = new ArrayList<>(512);
        for (R data : dataList) {
            //主数据
            Map<String, Object> dataMap = objectMapper.convertValue(data, new TypeReference<Map<String, Object>>() {
            });
            List<Object> tempValueList = fieldsMain.stream().map(d -> this.getValue(dataMap, d, dataClass)).collect(Collectors.toList());

            // Called once for every main record in the batch.
            List<E> detailList = detailData.apply(data);

            // A record without details still gives one row, with a null cell for each detail
            // column so later columns stay aligned.
            if (CollUtil.isEmpty(detailList)) {
                tempValueList.addAll(this.repeatElementList(null, fieldsDetail.size()));
                //扩展信息
                tempValueList.addAll(this.obtainExtensionValues(dataMap, extensionFields, dataClass));

                valueList.add(tempValueList);
                continue;
            }

            //数据不为空时，取第一个元素判断
            final Class<? extends Serializable> dataDetailClass = detailList.get(0).getClass();

            //扩展信息
            List<Object> extensionValueList = this.obtainExtensionValues(dataMap, extensionFields, dataClass);

            //直接将集合对象转换为map对象
            List<ArrayList<Object>> tempDetailValueList = objectMapper.convertValue(detailList, new TypeReference<List<Map<String, Object>>>() {
                    }).stream().map(detail -> {
                        // Each detail row starts from a copy of the main values; with 2 main, 3
                        // detail and 1 extension field, a record with 2 details gives 2 rows of 6
                        // cells.
                        ArrayList<Object> temp = new ArrayList<>(tempValueList);
                        // Detail cells are formatted with the class of the first detail item.
                        temp.addAll(fieldsDetail.stream().map(d -> this.getValue(detail, d, dataDetailClass)).toList());
                        temp.addAll(extensionValueList);
                        return temp;
                    }).toList();

            valueList.addAll(tempDetailValueList);

        }

        return valueList;
    }

    /**
     * 获取扩展对象的值
     * @param data 数据
     * @param extensionFields 扩展属性
     * @param dataClass 数据类型
     * @return 扩展属性的值
     */
    private List<Object> obtainExtensionValues(Map<String, Object> data, Set<String> extensionFields, Class<?> dataClass) {
        if (CollUtil.isEmpty(extensionFields)) {
            return Collections.emptyList();
        }

        // Extension values come from the record's extensionInfo entry; when that entry is absent
        // or not a Map, each extension field gets a null cell.
        Object extensionInfo = data.get("extensionInfo");
        if (extensionInfo instanceof Map) {
            return extensionFields.stream()
                    .map(d -> this.getValue((Map) extensionInfo, d.substring("extension.".length()), dataClass))
                    .toList()
                    ;
        } else {
            return this.repeatElementList(null, extensionFields.size());
        }
    }

    /**
     * Returns a mutable list, since callers append more cells to it.
     */
    private List<Object> repeatElementList(Object value, int size) {
        List<Object> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(value);
        }
        return values;
    }

    private Object getValue(Map<String, Object> data, String field, Class<?> dataType) {
        // A null map yields an empty cell instead of a lookup.
        if (data == null) {
            return null;
        }

        // Formatting is left to ExcelUtil, which receives the raw value, the field name and the
        // record class.
        return ExcelUtil.formatExportedValue(data.get(field), field, dataType);
    }

    /**
     * 获取数据转换器
     *
     * @return 数据转换器
     */
    private List<Converter<?>> getConverters() {
        // Loaded on first use and reused by every later export from this instance.
        if (this.converters == null) {
            this.converters = ConverterFactory.getConvertersAll();
        }
        return this.converters;
    }
}
