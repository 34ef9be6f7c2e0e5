package com.dradanex.boot.common.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 文件服务中的文件信息
 */
@Data
@ApiModel(description = "文件信息")
public class FileInfoVO implements Serializable {
    private static final long serialVersionUID = -5263316307823140539L;

    @ApiModelProperty(value = "文件编码", position = 1)
    private String fileCode;

    @ApiModelProperty(value = "原始文件名", position = 2)
    private String originalName;

    @ApiModelProperty(value = "文件大小（字节）", position = 3)
    private Long fileSize;

    @ApiModelProperty(value = "文件下载地址", position = 4)
    private String url;
}
