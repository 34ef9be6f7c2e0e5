/*
 * Holds codes for four comparison operators, each paired with a Chinese explanation. According to
 * those explanations, BETWEEN uses exactly the first two values and CONTAINS uses only the first.
 */
package com.dradanex.cloudt.core.enums;

public enum MateDataUdcCompropEnum {
    EQ("EQ","相等"),
    IN("IN","在列表中"),
    BETWEEN("BETWEEN","在之间,值只允许两个,不能少于两个,多于两个的取前两个"),
    CONTAINS("CONTAINS","包含只取第一个值来包含");

    private String code;

    private String explain;

    MateDataUdcCompropEnum(String code, String explain){
        this.code = code;
        this.explain = explain;
    }
}
