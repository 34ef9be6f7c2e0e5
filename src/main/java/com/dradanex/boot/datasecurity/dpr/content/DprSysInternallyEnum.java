/*
 * Defines a fixed set of built-in context types. Each constant carries its dictionary metadata and
 * a context field name, and builds one DprUdcVO at construction that is then reused. getValue
 * finds a constant's description by its name, and getSysUdcVOList gathers every constant's VO in
 * declaration order.
 */
package com.dradanex.boot.datasecurity.dpr.content;

import com.dradanex.cloudt.system.vo.DprUdcVO;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>系统上下文内置类型枚举
 */
public enum DprSysInternallyEnum implements BasicUdcEnumInterface {
    /**
     * The last constructor argument is the context field the type reads. Several constants share
     * one field, such as employeeId for sort numbers 1 to 3, and only this constant and the
     * dynamic one pass an empty field.
     */
    DPR_SYS_INTERNALLY_ALL("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u5168\u90e8", 0, ""),

    DPR_SYS_INTERNALLY_EMPLOYEE("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u5458\u5de5(ID)", 1, "employeeId"),

    DPR_SYS_INTERNALLY_EMPLOYEE_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba\u4e0b\u7ea7-\u5458\u5de5(ID)", 2, "employeeId"),

    DPR_SYS_INTERNALLY_EMPLOYEE_LOCAL_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba\u53ca\u4e0b\u7ea7-\u5458\u5de5(ID)", 3, "employeeId"),

    DPR_SYS_INTERNALLY_USER("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u8d26\u53f7(ID)", 4, "secUserId"),

    DPR_SYS_INTERNALLY_USER_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba\u4e0b\u7ea7-\u8d26\u53f7(ID)", 5, "secUserId"),

    DPR_SYS_INTERNALLY_USER_LOCAL_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba\u53ca\u4e0b\u7ea7-\u8d26\u53f7(ID)", 6, "secUserId"),

    @Deprecated(since = "3.3.0")
    DPR_SYS_INTERNALLY_EMPLOYEE_SALESMAN("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u5458\u5de5\u5173\u8054\u7684\u4e1a\u52a1\u5458(ID)", 7, "secUserId"),

    DPR_SYS_INTERNALLY_ORG("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u5458\u5de5\u6240\u5728\u884c\u653f\u7ec4\u7ec7(ID)", 8, "secBuId"),

    DPR_SYS_INTERNALLY_ORG_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u5458\u5de5\u4e0b\u7ea7\u884c\u653f\u7ec4\u7ec7", 9, "secBuId"),

    DPR_SYS_INTERNALLY_ORG_LOCAL_SUB("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u5458\u5de5\u6240\u5728\u7ec4\u7ec7\u53ca\u4e0b\u7ea7\u884c\u653f\u7ec4\u7ec7", 10, "secBuId"),

    DPR_SYS_INTERNALLY_OU("SYSTEM", "DPR_SYS_INTERNALLY",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u672c\u4eba-\u6240\u5728\u516c\u53f8", 11, "secOuId"),

    /**
     * Unlike the other constants, this one uses the udcCode DPR_SYS_DYNAMIC. Its sort number of 21
     * leaves a gap after 11.
     */
    DPR_SYS_INTERNALLY_DYNAMIC("SYSTEM", "DPR_SYS_DYNAMIC",
            "\u7cfb\u7edf\u4e0a\u4e0b\u6587\u5185\u7f6e\u7c7b\u578b\u679a\u4e3e", "\u52a8\u6001\u83b7\u53d6", 21, "");

    /**
     * 领域编码
     */
    private final String domainCode;
    /**
     * 字典类型码
     */
    private final String udcCode;
    /**
     * 字典类型名称
     */
    private final String udcName;
    /**
     * 描述
     */
    private final String valueDescription;
    /**
     * 排序
     */
    private final int sortNo;
    /**
     * 字段名称
     */
    private final String fieldValue;
    /**
     * 字典VO
     */
    private final DprUdcVO sysUdcVO;

    DprSysInternallyEnum(String domainCode, String udcCode, String udcName, String description, int sortNo, String fieldValue) {
        this.domainCode = domainCode;
        this.sortNo = sortNo;
        this.udcCode = udcCode;
        this.udcName = udcName;
        this.valueDescription = description;
        this.fieldValue = fieldValue;
        // name() already returns the constant's name here, because Enum's own constructor has set
        // it before this body runs. That name is passed to newUdcVo, so each VO is tied to its
        // constant by name, the same name getValue compares against.
        this.sysUdcVO = newUdcVo(domainCode, udcCode, udcName, description, sortNo, this.name());
        // es1 of the VO holds the field name, so callers who only see the VO can still learn which
        // context field applies.
        this.sysUdcVO.setEs1(fieldValue);
    }

    @Override
    public DprUdcVO getUdcVO() {
        return sysUdcVO;
    }

    @Override
    public String getValueDescription() {
        return valueDescription;
    }

    /**
     * Scans the constants and compares each one's name() exactly, with case counting. For example,
     * "DPR_SYS_INTERNALLY_USER" returns that constant's description.
     */
    public static String getValue(String key) {
        for (DprSysInternallyEnum ele : values()) {
            if (ele.name().equals(key)) {
                return ele.getValueDescription();
            }
        }
        // Reached for an unknown key and also for null, since equals(null) is false for every
        // name.
        return null;
    }

    /**
     * Each call builds a new list, but its elements are the per-constant VO instances themselves.
     * Changing an element therefore changes what getUdcVO later returns.
     */
    public static List<DprUdcVO> getSysUdcVOList() {
        List<DprUdcVO> sysUdcVOList = new ArrayList<>();
        for (DprSysInternallyEnum ele : DprSysInternallyEnum.values()) {
            sysUdcVOList.add(ele.getUdcVO());
        }
        return sysUdcVOList;
    }
}
