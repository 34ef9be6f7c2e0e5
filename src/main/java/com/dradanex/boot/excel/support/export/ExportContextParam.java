package com.dradanex.boot.excel.support.export;

import com.dradanex.cloudt.system.dto.SysTmplDTO;

import java.util.List;

/**
 * 导出上下文参数
 *
 */
public class ExportContextParam {

    /**
     * 模板编号
     */
    private String tmplCode;

    /**
     * 模板DTO
     */
    private SysTmplDTO tmplDTO;

    /**
     * 模板文件
     */
    private byte[] tmplFile;

    /**
     * 导出文件名
     */
    private String fileName;

    /**
     * 是否需要导出字段行
     */
    private boolean exportField;

    /**
     * 字段名是否来自模板
     */
    private boolean fieldFromTmpl;

    /**
     * 字段列表（模板或默认）
     */
    private List<String> fieldList;

    /**
     * 字段名称列表
     */
    private List<String> titleList;

    public String getTmplCode() {
        return tmplCode;
    }

    public SysTmplDTO getTmplDTO() {
        return tmplDTO;
    }

    public byte[] getTmplFile() {
        return tmplFile;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isExportField() {
        return exportField;
    }

    public boolean isFieldFromTmpl() {
        return fieldFromTmpl;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTmplCode(String tmplCode) {
        this.tmplCode = tmplCode;
    }

    public void setTmplDTO(SysTmplDTO tmplDTO) {
        this.tmplDTO = tmplDTO;
    }

    public void setTmplFile(byte[] tmplFile) {
        this.tmplFile = tmplFile;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExportField(boolean exportField) {
        this.exportField = exportField;
    }

    public void setFieldFromTmpl(boolean fieldFromTmpl) {
        this.fieldFromTmpl = fieldFromTmpl;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }
}
