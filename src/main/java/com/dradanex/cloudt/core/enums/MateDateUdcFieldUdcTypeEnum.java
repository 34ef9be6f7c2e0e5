/*
 * Field value types, each a code with a Chinese label. They cover numeric kinds (INT, LINT,
 * DOUBLE, CURRENCY), free or coded strings, date and time variants, and department and company
 * references.
 */
package com.dradanex.cloudt.core.enums;

public enum MateDateUdcFieldUdcTypeEnum {
    INT("INT","整型"),
    LINT("LINT","长整型"),
    UDC("UDC","分类码输入"),
    STR("STR","自由输入字符串"),
    DATE("DATE","日期"),
    TIME("TIME","时间"),
    DTTM("DTTM","日期时间"),
    CURRENCY("CURRENCY","金额"),
    DOUBLE("DOUBLE","浮点型"),
    ORGBU("ORGBU","组织结构-部门"),
    ORGOU("ORGOU","组织结构-公司");

    private String code;

    private String explain;

    MateDateUdcFieldUdcTypeEnum(String code, String explain){
        this.code = code;
        this.explain = explain;
    }
}
