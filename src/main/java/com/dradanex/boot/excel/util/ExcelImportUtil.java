package com.dradanex.boot.excel.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.dradanex.boot.excel.support.DataReadListener;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 导入数据的读取：按字段列表（列的顺序）把表格的数据行读为指定类型的对象
 */
public class ExcelImportUtil {

    private final InputStream inputStream;
    private Integer headRow = 1;
    private Class<?> dataType;
    private List<String> attributes;
    private Set<Integer> sheetNos;

    private ExcelImportUtil(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @param inputStream 文件流
     * @return 读取工具
     */
    public static ExcelImportUtil instance(InputStream inputStream) {
        return new ExcelImportUtil(inputStream);
    }

    /**
     * @param headRow 表头行数，之后为数据行
     * @return 读取工具
     */
    public ExcelImportUtil headRow(Integer headRow) {
        this.headRow = headRow;
        return this;
    }

    /**
     * @param dataType   数据类型
     * @param attributes 各列对应的字段（按列的顺序）
     * @return 读取工具
     */
    public ExcelImportUtil dataType(Class<?> dataType, List<String> attributes) {
        this.dataType = dataType;
        this.attributes = attributes;
        return this;
    }

    /**
     * @param sheetNos 读取的表格序号（从0开始），为空时读取第一个
     * @return 读取工具
     */
    public ExcelImportUtil sheetNo(Set<Integer> sheetNos) {
        this.sheetNos = sheetNos;
        return this;
    }

    /**
     * 读取全部数据
     *
     * @return 数据
     */
    public List<?> readAllSync() {
        DataReadListener listener = new DataReadListener(attributes);
        listener.setDataType(dataType);
        int headRowNumber = headRow == null ? 1 : headRow;
        List<ReadSheet> sheets = (sheetNos == null || sheetNos.isEmpty() ? Set.of(0) : sheetNos).stream()
                .sorted()
                .map(no -> EasyExcel.readSheet(no).headRowNumber(headRowNumber).registerReadListener(listener).build())
                .collect(Collectors.toList());
        ExcelReader reader = EasyExcel.read(inputStream).build();
        try {
            reader.read(sheets);
        } finally {
            reader.finish();
        }
        return listener.getDataList();
    }
}
