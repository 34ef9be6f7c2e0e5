package com.dradanex.cloudt.system.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 角色的行数据权限规则
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysDprRoleApiDataRuleListQueryDTO extends BaseDataSecurityRuleDTO {
    private static final long serialVersionUID = -2203671829458405763L;

    /**
     * 规则字段
     */
    private String dprRuleField;

    /**
     * 规则值，多个值以逗号分隔
     */
    private String dprRuleValue;

    /**
     * 规则值类型，见 {@link com.dradanex.boot.datasecurity.dpr.content.DprRuleValueTypeEnum}
     */
    private String dprRuleValueType;

    /**
     * 规则条件，见 {@link com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum}
     */
    private String dprRuleCondition;

    /**
     * 规则间的关系，见 {@link com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum}
     */
    private String dprRuleRelation;

    /**
     * 规则字段所属的实体类
     */
    private String entityClassName;

    /**
     * 子实体中关联主实体的字段
     */
    private String relatedMasField;

    /**
     * 主实体中被关联的字段
     */
    private String masField;

    /**
     * 数据集，如UDC
     */
    private String dataSet;

    /**
     * 扩展值1（UDC时为应用编码）
     */
    private String bs1;

    /**
     * 扩展值2（UDC时为UDC编码）
     */
    private String bs2;

    /**
     * 是否规则组
     */
    private Boolean ruleGroup;

    /**
     * 规则组中的规则
     */
    private List<SysDprRoleApiDataRuleListQueryDTO> groupRules;
}
