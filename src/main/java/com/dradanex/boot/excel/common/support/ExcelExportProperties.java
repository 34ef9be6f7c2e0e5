package com.dradanex.boot.excel.common.support;

import java.io.Serializable;

/**
 * excel下载配置
 *
 * 
 */
public class ExcelExportProperties implements Serializable {
    private static final long serialVersionUID = -5086575996905172672L;
    /**
     * 是否启用简易导出配置
     */
    private Boolean enable = true;
    /**
     * 导出限制数量，默认最多导出1W行
     */
    private Long exportLimit = 10000L;
    /**
     * 导出文件是否支持zip压缩
     */
    private Boolean zip = true;

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Long getExportLimit() {
        return exportLimit;
    }

    public void setExportLimit(Long exportLimit) {
        this.exportLimit = exportLimit;
    }

    public Boolean getZip() {
        return zip;
    }

    public void setZip(Boolean zip) {
        this.zip = zip;
    }
}
