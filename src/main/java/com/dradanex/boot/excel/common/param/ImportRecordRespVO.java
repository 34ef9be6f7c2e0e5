package com.dradanex.boot.excel.common.param;

import com.dradanex.boot.common.param.FileInfoVO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ToString
@EqualsAndHashCode
@ApiModel(description = "导入导出记录")
public class ImportRecordRespVO implements Serializable {
    private static final long serialVersionUID = -8741272092934155669L;

    @ApiModelProperty(value = "记录ID", position = 1)
    private Long id;
    @ApiModelProperty(value = "操作用户名称", position = 2)
    private String userName;
    @ApiModelProperty(value = "导入文件信息", position = 3)
    private FileInfoVO fileInfo;
    @ApiModelProperty(value = "导入时间", position = 4)
    private LocalDateTime timeImport;
    @ApiModelProperty(value = "导入结束时间", position = 5)
    private LocalDateTime timeFinish;
    @ApiModelProperty(value = "是否已结束", position = 6)
    private Boolean finish;
    @ApiModelProperty(value = "导入总数", position = 7)
    private Long numTotal;
    @ApiModelProperty(value = "导入成功数量", position = 8)
    private Long numSuc;
    @ApiModelProperty(value = "失败记录的文件信息", position = 9)
    private FileInfoVO failFileInfo;
    @ApiModelProperty(value = "失败原因", position = 10)
    private String failReason;
    @ApiModelProperty(value = "自定义失败信息，空则使用系统默认的", position = 7)
    private String failMsgCustom;

}
