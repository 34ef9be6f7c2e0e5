package com.dradanex.cloudt.system.vo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@ApiModel(value = "业务数据权限约束",description = "业务数据权限约束")
@Data
public class SysBizDataConstraintVO implements Serializable {
    private static final long serialVersionUID = 9171917438699985947L;

    @ApiModelProperty("元数据列的记录ID")
    @JsonSerialize(using= ToStringSerializer.class)
    private Long metaColumnId;

    @ApiModelProperty("数据角色编码")
    private String dataRoleCode;

    @ApiModelProperty("数据角色名称")
    private String dataRoleName;

    /**
     * 领域编码
     */
    @ApiModelProperty("领域编码")
    String domainCode;

    /**
     * 领域名称
     */
    @ApiModelProperty("领域名称")
    String domainName;

    /**
     * 表编码
     */
    @ApiModelProperty("表编码")
    String tableCode;

    /**
     * 表名称
     */
    @ApiModelProperty("表名称")
    String tableName;

    /**
     * 字段编码
     */
    @ApiModelProperty("表字段编码")
    String fieldCode;

    /**
     * 字段名称
     */
    @ApiModelProperty("字段名称")
    String fieldCaption;

    /**
     * 字段类型
     */
    @ApiModelProperty("字段类型")
    String fieldType;

    /**
     * 逻辑字段类型
     * 值域表：META:FLDTYPE
     */
    @ApiModelProperty("逻辑字段类型META:FLDTYPE")
    String fieldUdcType;

    /**
     * UDC字段的Domain Code
     */
    @ApiModelProperty("UDC的Domain Code")
    String udcDomainCode;

    /**
     * UDC字段的UDC Code
     */
    @ApiModelProperty("UDC的UDC Code")
    String udcCode;

    /**
     * 默认值
     */
    @ApiModelProperty("默认值")
    String defaultValue;

    /**
     * 比较符编码
     */
    @ApiModelProperty("比较符编码")
    private String compareOpCode;

    /**
     * 比较符名称
     */
    @ApiModelProperty("比较符名称")
    private String compareOpName;

    /**
     * 约束值
     * 多值采用逗号分隔
     */
    @ApiModelProperty("约束值, 多值采用逗号分隔")
    private String  constraintValues;

}
