package com.dradanex.cloudt.system.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 导入（或导出）进度
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SysImportRateDTO implements Serializable {
    private static final long serialVersionUID = -3049815262540383512L;

    /**
     * 是否处理完毕
     */
    private Boolean finish;

    /**
     * 模板编码
     */
    private String tmplCode;

    /**
     * 记录总数
     */
    private Long total;

    /**
     * 已处理数量
     */
    private Long count;

    /**
     * 成功数量
     */
    private Long numSuccess;

    /**
     * 失败记录的文件编码
     */
    private String failFileCode;

    /**
     * 自定义失败信息
     */
    private String failMsgCustom;
}
