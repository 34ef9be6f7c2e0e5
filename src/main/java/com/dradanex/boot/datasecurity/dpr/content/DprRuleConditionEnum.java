package com.dradanex.boot.datasecurity.dpr.content;

import com.dradanex.cloudt.system.vo.DprUdcVO;

import java.util.ArrayList;
import java.util.List;

public enum DprRuleConditionEnum implements BasicUdcEnumInterface {

    Equal("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "等于", 1),
    NotEqual("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "不等", 2),
    GreaterEqual("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "大于等于", 3),
    GreaterThan("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "大于", 4),
    LessEqual("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "小于等于", 5),
    LessThan("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "小于", 6),

    Contain("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "包含  like '%xxx%'", 11),
    StartWith("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "以 .. 开始*like 'xxx%'", 12),
    EndWith("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "结束 like '%xxx'", 13),
    Between("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "在 .. 和 .. 之间", 14),
    NotBetween("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "不在 .. 和 .. 之间", 15),
    InList("SYSTEM", "DPR_RULE_CONDITION", "规则条件", " 在列表中 in", 16),
    NotIn("SYSTEM", "DPR_RULE_CONDITION", "规则条件", "不在某个集合内 not in", 17),
    ;

    private final String domainCode;
    private final String udcCode;
    private final String udcName;
    private final String valueDescription;
    private final int sortNo;
    private final DprUdcVO sysUdcVO;

    private DprRuleConditionEnum(String domainCode, String udcCode, String udcName, String description, int sortNo) {
        this.domainCode = domainCode;
        this.sortNo = sortNo;
        this.udcCode = udcCode;
        this.udcName = udcName;
        this.valueDescription = description;
        sysUdcVO = newUdcVo(domainCode, udcCode, udcName, description, sortNo, this.name());
    }


    @Override
    public DprUdcVO getUdcVO() {
        return sysUdcVO;
    }

    public static String getValue(String key) {
        for (DprRuleConditionEnum ele : DprRuleConditionEnum.values()) {
            if (ele.name().equals(key)) {
                return ele.getValueDescription();
            }
        }
        return null;
    }

    public static List<DprUdcVO> getSysUdcVOList() {
        List<DprUdcVO> sysUdcVOList = new ArrayList<>();
        for (DprRuleConditionEnum ele : DprRuleConditionEnum.values()) {
            sysUdcVOList.add(ele.getUdcVO());
        }
        return sysUdcVOList;
    }


    @Override
    public String getValueDescription() {
        return valueDescription;
    }
}
