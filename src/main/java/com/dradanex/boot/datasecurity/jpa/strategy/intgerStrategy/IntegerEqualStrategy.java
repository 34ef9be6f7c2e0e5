/*
 * Builds a Querydsl predicate that requires the named integer field to equal the rule value.
 */
package com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.datasecurity.jpa.strategy.RuleStrategy;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathBuilder;

import org.slf4j.Logger;

/**
 * COMP 数字字段等于策略
 *
 */
public class IntegerEqualStrategy implements RuleStrategy {
    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(IntegerEqualStrategy.class);

    @Override
    public Predicate applyRule(PathBuilder<?> entityPath, String fieldName, String ruleValue) {
        NumberPath<Integer> path = entityPath.getNumber(fieldName, Integer.class);
        // Throws NumberFormatException for non-numeric or out-of-range text such as "abc" or
        // "3000000000".
        Integer value = Integer.valueOf(ruleValue);
        return path.eq(value);
    }
}
