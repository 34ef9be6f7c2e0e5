package com.dradanex.cloudt.system.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;

import java.io.Serializable;

/**
 * 导出结果
 */
@Getter
@ApiModel(description = "导出结果")
public class ExportResultRespVO implements Serializable {
    private static final long serialVersionUID = 8245519402925462431L;

    @ApiModelProperty(value = "是否同步导出", position = 1)
    private final Boolean sync;

    @ApiModelProperty(value = "导出记录ID，用于查询进度及下载文件", position = 2)
    private final Long recordId;

    @ApiModelProperty(value = "导出的数据总数", position = 3)
    private final Long total;

    public ExportResultRespVO(Boolean sync, Long recordId, Long total) {
        this.sync = sync;
        this.recordId = recordId;
        this.total = total;
    }
}
