package com.dradanex.boot.datasecurity.dpr.content;

/**
 * 数据权限规则字段的类型
 */
public enum DprRuleFieldTypeEnum {
}
