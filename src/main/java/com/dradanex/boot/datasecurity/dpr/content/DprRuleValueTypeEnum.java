/*
 * Defines the fixed rule value types, each holding a domain code, code-list code and name, a
 * description and a sort number. Each constant builds its DprUdcVO once in its constructor. Static
 * lookups find constants by name or return all prebuilt objects.
 */
package com.dradanex.boot.datasecurity.dpr.content;

import com.dradanex.cloudt.system.vo.DprUdcVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum DprRuleValueTypeEnum implements BasicUdcEnumInterface {
    DPR_RULE_VALUE_TYPE_SYS("cloudt-system", "DPR_RULE_VALUE_TYPE", "规则值类型", "系统内置规则", 1),
    DPR_RULE_VALUE_TYPE_CUSTOM("cloudt-system", "DPR_RULE_VALUE_TYPE", "规则值类型", "自定义规则", 3),
    /**
     * Declared third but given sort number 2; getSysUdcVOList follows declaration order, not
     * sortNo.
     */
    DPR_RULE_VALUE_TYPE_BUSINESS("cloudt-system", "DPR_RULE_VALUE_TYPE", "规则值类型", "指定过滤规则", 2),
    DPR_RULE_VALUE_TYPE_COMP("cloudt-system", "DPR_RULE_VALUE_TYPE", "规则值类型", "复合规则", 4),
    ;


    private final String domainCode;
    private final String udcCode;
    private final String udcName;
    private final String valueDescription;
    private final int sortNo;
    private final DprUdcVO sysUdcVO;
    private static final Map<String, DprRuleValueTypeEnum> ALL;

    static {
        // Keys are constant names, which are unique, so the keep-first merge function never
        // actually fires.
        ALL = Arrays.asList(DprRuleValueTypeEnum.values())
                .stream()
                .collect(Collectors.toMap(Enum::name, Function.identity(), (t1, t2) -> t1));
    }

    private DprRuleValueTypeEnum(String domainCode, String udcCode, String udcName, String description, int sortNo) {
        this.domainCode = domainCode;
        this.sortNo = sortNo;
        this.udcCode = udcCode;
        this.udcName = udcName;
        this.valueDescription = description;
        // Runs last, after every field is set; name() is already available inside an enum
        // constructor.
        sysUdcVO = newUdcVo(domainCode, udcCode, udcName, description, sortNo, this.name());
    }


    @Override
    public DprUdcVO getUdcVO() {
        return sysUdcVO;
    }

    public static DprRuleValueTypeEnum parse(String v) {
        // Exact, case-sensitive match on the constant name; an unknown name gives null.
        return ALL.get(v);
    }

    public static String getValue(String key) {
        for (DprRuleValueTypeEnum ele : DprRuleValueTypeEnum.values()) {
            // A null key matches nothing, so null is returned.
            if (ele.name().equals(key)) {
                return ele.getValueDescription();
            }
        }
        return null;
    }

    public static List<DprUdcVO> getSysUdcVOList() {
        // A fresh list on each call, so callers can change it without affecting the enum.
        List<DprUdcVO> sysUdcVOList = new ArrayList<>();
        for (DprRuleValueTypeEnum ele : DprRuleValueTypeEnum.values()) {
            sysUdcVOList.add(ele.getUdcVO());
        }
        return sysUdcVOList;
    }


    @Override
    public String getValueDescription() {
        return valueDescription;
    }
}
