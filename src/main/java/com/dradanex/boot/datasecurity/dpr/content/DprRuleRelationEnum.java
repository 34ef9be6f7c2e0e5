package com.dradanex.boot.datasecurity.dpr.content;

/**
 * 数据权限规则之间的关系
 */
public enum DprRuleRelationEnum {
    /**
     * 并且
     */
    DPR_RULE_RELATION_AND,
    /**
     * 或者
     */
    DPR_RULE_RELATION_OR
}
