package com.dradanex.boot.excel.config;

import com.dradanex.boot.excel.common.support.ExcelExportProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Excel导入导出配置
 */
@ConfigurationProperties(prefix = ExcelProperties.CONFIG_PREFIX)
public class ExcelProperties {
    public static final String CONFIG_PREFIX = "elitesland.excel";

    /**
     * 是否以反射调用导出服务的查询方法
     */
    private Boolean useReflect = false;

    /**
     * 简易导出（直接导出到响应）的配置
     */
    @NestedConfigurationProperty
    private ExcelExportProperties export = new ExcelExportProperties();

    public Boolean getUseReflect() {
        return useReflect;
    }

    public void setUseReflect(Boolean useReflect) {
        this.useReflect = useReflect;
    }

    public ExcelExportProperties getExport() {
        return export;
    }

    public void setExport(ExcelExportProperties export) {
        this.export = export;
    }
}
