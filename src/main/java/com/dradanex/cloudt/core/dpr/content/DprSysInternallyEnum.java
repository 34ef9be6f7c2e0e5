/*
 * Lists the built-in context scopes a data permission rule can refer to: all data, the current
 * user, that user's subordinates, and the user's organisation and its subordinate organisations.
 * Each constant builds its DprUdcVO once, with the constant name as the udc value. Its es1 slot
 * holds the context field the scope keys on: secUserId, secBuId, or an empty string for the all
 * scope. Lookup by name and listing work as in the rule condition enum.
 */
package com.dradanex.cloudt.core.dpr.content;

import com.dradanex.cloudt.system.vo.DprUdcVO;

import java.util.ArrayList;
import java.util.List;

public enum DprSysInternallyEnum implements BasicUdcEnumInterface {

    DPR_SYS_INTERNALLY_ALL("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","全部", 0,""),

    DPR_SYS_INTERNALLY_EMPLOYEE("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","本人", 1,"secUserId"),

    DPR_SYS_INTERNALLY_EMPLOYEE_SUB("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","本人下级", 2,"secUserId"),

    DPR_SYS_INTERNALLY_EMPLOYEE_LOCAL_SUB("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","所在组织及下级", 3,"secUserId"),


    DPR_SYS_INTERNALLY_ORG("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","所在组织", 4,"secBuId"),

    DPR_SYS_INTERNALLY_ORGSUB("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","下级组织", 5,"secBuId"),

    DPR_SYS_INTERNALLY_ORG_LOCAL_SUB("SYSTEM", "DPR_SYS_INTERNALLY","系统上下文内置类型枚举","所在组织及下级", 6,"secBuId")

    ;

    private final String domainCode;

    private final String udcCode;

    private final String udcName;

    private final String valueDescription;

    private final int sortNo;

    /**
     * Context field name copied into the VO's es1; the enum itself has no getter for it, so the VO
     * is the only way to read it.
     */
    private final String fieldValue;

    private final DprUdcVO sysUdcVO;



    DprSysInternallyEnum(String domainCode,String udcCode , String udcName ,String description, int sortNo,String filedName) {
        this.domainCode = domainCode;
        this.sortNo = sortNo;
        this.udcCode    = udcCode;
        this.udcName =udcName;
        this.valueDescription = description;
        this.fieldValue= filedName;

        this.sysUdcVO = newUdcVo(domainCode, udcCode, udcName, description, sortNo,name());
        // es1 is set after newUdcVo because the shared helper has no parameter for it; this
        // mutates the same VO instance that getUdcVO later returns.
        this.sysUdcVO.setEs1(fieldValue);
    }


    @Override
    public DprUdcVO getUdcVO() {
        return sysUdcVO;
    }

    @Override
    public String getValueDescription() {
        return this.valueDescription;
    }

    public static String getValue(String key){
        for (DprSysInternallyEnum ele : DprSysInternallyEnum.values()) {
            // Exact, case-sensitive name match; an unknown or null key yields null.
            if (ele.name().equals(key)) {
                return ele.getValueDescription();
            }
        }
        return null;
    }

    public static List<DprUdcVO> getSysUdcVOList() {
        List<DprUdcVO> sysUdcVOList = new ArrayList<>();
        // Returns the same VO instances on every call, in declaration order, so the ids run from 0
        // to 6.
        for (DprSysInternallyEnum ele : DprSysInternallyEnum.values()) {
            sysUdcVOList.add(ele.getUdcVO());
        }
        return sysUdcVOList;
    }
}
