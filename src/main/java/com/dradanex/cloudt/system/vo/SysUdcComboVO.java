package com.dradanex.cloudt.system.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@ApiModel("用于下拉选择的分类码集合项")
@Data
@Deprecated(forRemoval = true, since = "3.2.0")
public class SysUdcComboVO implements Serializable {
    private static final long serialVersionUID = -3389966849168373797L;

    @ApiModelProperty("领域码")
    private String domainCode;
    @ApiModelProperty("分类码")
    private String udcCode;
    @ApiModelProperty("分类码值")
    private String udcVal;
    @ApiModelProperty("值描述")
    private String valDesc;

    @ApiModelProperty("ES1扩展字段")
    String es1;

    @ApiModelProperty("ES2扩展字段")
    private String es2;

    public String getDomainCode() {
        return domainCode;
    }

    public String getUdcCode() {
        return udcCode;
    }

    public String getUdcVal() {
        return udcVal;
    }

    public String getValDesc() {
        return valDesc;
    }

    public String getEs1() {
        return es1;
    }

    public String getEs2() {
        return es2;
    }

    public SysUdcComboVO setDomainCode(String domainCode) {
        this.domainCode = domainCode;
        return this;
    }

    public SysUdcComboVO setUdcCode(String udcCode) {
        this.udcCode = udcCode;
        return this;
    }

    public SysUdcComboVO setUdcVal(String udcVal) {
        this.udcVal = udcVal;
        return this;
    }

    public SysUdcComboVO setValDesc(String valDesc) {
        this.valDesc = valDesc;
        return this;
    }

    public SysUdcComboVO setEs1(String es1) {
        this.es1 = es1;
        return this;
    }

    public SysUdcComboVO setEs2(String es2) {
        this.es2 = es2;
        return this;
    }
}
