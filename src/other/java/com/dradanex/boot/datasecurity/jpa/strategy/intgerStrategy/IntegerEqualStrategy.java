/*
 * Builds an equality predicate on an Integer-typed field, parsing the rule value as a decimal
 * integer.
 */
package com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy;

import com.dradanex.boot.datasecurity.jpa.strategy.RuleStrategy;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathBuilder;

/**
 * 整数只能等于查询策略
 */
public class IntegerEqualStrategy implements RuleStrategy {
    @Override
    public Predicate applyRule(PathBuilder<?> entityPath, String fieldName, String ruleValue) {
        NumberPath<Integer> path = entityPath.getNumber(fieldName, Integer.class);
        // Non-numeric or padded text such as "12a" or " 5" throws NumberFormatException, so no
        // predicate is built.
        Integer value = Integer.valueOf(ruleValue);
        return path.eq(value);
    }


}
