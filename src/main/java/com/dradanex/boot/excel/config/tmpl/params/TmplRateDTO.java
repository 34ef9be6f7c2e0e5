package com.dradanex.boot.excel.config.tmpl.params;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板处理进度信息
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TmplRateDTO implements Serializable {

    /**
     * 导入结束标志（true结束)
     */
    private Boolean finish;

    /**
     * 当前模板表编码
     */
    private String tmplCode;

    /**
     * 待导入数据量
     */
    private Long total;

    /**
     * 已完成数据量
     */
    private Long count;
}
