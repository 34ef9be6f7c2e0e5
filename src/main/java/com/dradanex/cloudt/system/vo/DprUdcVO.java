package com.dradanex.cloudt.system.vo;

import lombok.Data;

/**
 * 数据权限内置枚举的UDC值
 */
@Data
public class DprUdcVO {

    private Long id;

    /**
     * 领域编码
     */
    private String domainCode;

    /**
     * UDC编码
     */
    private String udcCode;

    /**
     * UDC名称
     */
    private String udcName;

    /**
     * UDC值
     */
    private String udcVal;

    /**
     * 值描述
     */
    private String valDesc;

    /**
     * 值排序号
     */
    private int valSortNo;

    /**
     * 扩展字段1
     */
    private String es1;
}
