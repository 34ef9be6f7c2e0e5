package com.dradanex.boot.excel.support;

import com.dradanex.boot.common.param.FileByteVO;
import com.dradanex.boot.excel.common.ExcelConstant;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysTmplDTO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 导出时的模板包装：合并请求中指定的导出列（{@link ExcelConstant#PARAM_EXPORT_FIELD}）及扩展列
 * （{@link ExcelConstant#PARAM_EXPORT_FIELD_EXTENSION}）到模板的字段中，并提供模板文件的表格
 */
public class TmplDataExportWrapper {

    private final SysTmplDTO tmplDTO;
    private final SystemTmplDataSupport tmplDataSupport;
    private final boolean fieldFromFront;
    private final Map<String, String> extensionField;
    private Sheet tmplSheet;
    private boolean tmplSheetLoaded;

    /**
     * @param tmplDTO         模板，导出列、扩展列写入其中
     * @param queryParam      请求参数，可为空
     * @param tmplDataSupport 模板数据支持
     */
    public TmplDataExportWrapper(SysTmplDTO tmplDTO, Map<String, Object> queryParam, SystemTmplDataSupport tmplDataSupport) {
        this.tmplDTO = tmplDTO;
        this.tmplDataSupport = tmplDataSupport;

        Map<String, String> fields = columns(queryParam, ExcelConstant.PARAM_EXPORT_FIELD, "");
        this.extensionField = columns(queryParam, ExcelConstant.PARAM_EXPORT_FIELD_EXTENSION, ExcelConstant.EXTENSION_FIELD_PREFIX);
        this.fieldFromFront = tmplDTO != null && !fields.isEmpty();
        if (tmplDTO == null || (fields.isEmpty() && extensionField.isEmpty())) {
            return;
        }

        List<String> attributeFields = new ArrayList<>(fieldFromFront ? fields.keySet() : nonNull(tmplDTO.getAttributeFields()));
        attributeFields.addAll(extensionField.keySet());
        tmplDTO.setAttributeFields(attributeFields);
        if (fieldFromFront) {
            List<String> titles = new ArrayList<>(fields.values());
            titles.addAll(extensionField.values());
            tmplDTO.setAttributeTitles(titles);
        }
    }

    public SysTmplDTO getTmplDTO() {
        return tmplDTO;
    }

    /**
     * @return 导出列是否由请求指定（此时不使用模板文件的表头）
     */
    public boolean isFieldFromFront() {
        return fieldFromFront;
    }

    /**
     * @return 扩展列：字段（带前缀{@link ExcelConstant#EXTENSION_FIELD_PREFIX}）与标题
     */
    public Map<String, String> getExtensionField() {
        return extensionField;
    }

    /**
     * 模板文件的第一个表格，用于复制表头
     *
     * @return 表格，导出列由请求指定或没有模板文件时为null
     */
    public synchronized Sheet getTmplSheet() {
        if (!tmplSheetLoaded) {
            tmplSheetLoaded = true;
            if (!fieldFromFront && tmplDTO != null && tmplDTO.getFileCode() != null) {
                ApiResult<FileByteVO> result = tmplDataSupport.getTmplFileByCode(tmplDTO.getCode());
                byte[] bytes = result.isFailed() || result.getData() == null ? null : result.getData().getBytes();
                if (bytes != null && bytes.length > 0) {
                    tmplSheet = cn.hutool.poi.excel.ExcelUtil.getReader(new ByteArrayInputStream(bytes)).getSheet();
                }
            }
        }
        return tmplSheet;
    }

    /**
     * 请求参数中的列：字段与标题
     */
    private static Map<String, String> columns(Map<String, Object> queryParam, String name, String prefix) {
        Object value = queryParam == null ? null : queryParam.get(name);
        if (!(value instanceof Collection)) {
            return Collections.emptyMap();
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (Object column : (Collection<?>) value) {
            if (column instanceof Map) {
                Object field = ((Map<?, ?>) column).get("field");
                Object title = ((Map<?, ?>) column).get("title");
                if (field != null && !field.toString().isBlank()) {
                    columns.put(prefix + field, title == null ? field.toString() : title.toString());
                }
            }
        }
        return columns;
    }

    private static List<String> nonNull(List<String> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
