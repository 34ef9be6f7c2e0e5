/*
 * Carries the request for a sortable query whose results are exported. It inherits the query and
 * ordering fields from its parent and adds the columns to write, the detail-record and extension
 * columns, the output file name and a free-form custom value. It only holds state: each field is
 * read and written through a plain getter and setter with no checks, so any field may be null.
 */
package com.dradanex.boot.excel.common.param;

import com.dradanex.cloudt.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 以当前为父类拓展字段用于导出
 */
@ApiModel("可排序查询导出数据参数对象")
public class AbstractExportQueryParam extends AbstractOrderQueryParam {

    /**
     * Fixed so the serialized form keeps the same id when fields are added or removed.
     */
    private static final long serialVersionUID = 5869225669096463692L;

    @ApiModelProperty(value = "导出列", example = "", position = 1)
    private List<com.dradanex.cloudt.common.base.param.ExportColumnParam> exportColumn;
    @ApiModelProperty(value = "导出列的明细记录列", example = "", position = 2)
    private List<com.dradanex.cloudt.common.base.param.ExportColumnParam> exportDetailColumn;
    @ApiModelProperty(value = "扩展字段", example = "", position = 2)
    private List<com.dradanex.cloudt.common.base.param.ExportColumnParam> extensionColumn;
    @ApiModelProperty(value = "导出文件的名称", example = "订单列表.xlsx", position = 3)
    private String fileName;

    /**
     * Typed as Object, so a reader must cast it to whatever type the caller stored.
     */
    private Object customParam;

    public List<com.dradanex.cloudt.common.base.param.ExportColumnParam> getExportColumn() {
        return exportColumn;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getExportColumn.
     */
    public void setExportColumn(List<com.dradanex.cloudt.common.base.param.ExportColumnParam> exportColumn) {
        this.exportColumn = exportColumn;
    }

    public List<com.dradanex.cloudt.common.base.param.ExportColumnParam> getExportDetailColumn() {
        return exportDetailColumn;
    }

    public void setExportDetailColumn(List<com.dradanex.cloudt.common.base.param.ExportColumnParam> exportDetailColumn) {
        this.exportDetailColumn = exportDetailColumn;
    }

    public List<com.dradanex.cloudt.common.base.param.ExportColumnParam> getExtensionColumn() {
        return extensionColumn;
    }

    public void setExtensionColumn(List<com.dradanex.cloudt.common.base.param.ExportColumnParam> extensionColumn) {
        this.extensionColumn = extensionColumn;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }
}
