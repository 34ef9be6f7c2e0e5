package com.dradanex.boot.excel.config.tmpl.params;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;

/**
 * 导入结果存储DTO
 *
 */
@Data
@Builder
public class TmplResultSaveDTO implements Serializable {
    private static final long serialVersionUID = -648296575449078254L;
    /**
     * 导入记录ID
     */
    @NotNull(message = "记录ID为空")
    private Long recordId;

    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 失败信息
     */
    private String failMsg;

    /**
     * 导入成功数
     */
    private Long numSuc;

    /**
     * 异常数据文件
     */
    private String fileCode;
}
