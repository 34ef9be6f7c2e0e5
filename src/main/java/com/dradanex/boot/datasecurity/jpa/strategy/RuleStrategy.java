/*
 * Contract for turning an entity field name and a textual rule value into a Querydsl predicate.
 */
package com.dradanex.boot.datasecurity.jpa.strategy;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.PathBuilder;

/**
 * 规则策略接口
 */
public interface RuleStrategy {

    Predicate applyRule(
            PathBuilder<?> entityPath,
            String fieldName, String ruleValue);

}
