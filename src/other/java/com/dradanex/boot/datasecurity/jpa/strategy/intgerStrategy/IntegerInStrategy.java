/*
 * Builds an IN predicate on an Integer-typed field from a comma-separated rule value.
 */
package com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy;

import com.dradanex.boot.datasecurity.jpa.strategy.RuleStrategy;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathBuilder;

import java.util.Arrays;

/**
 * 整数只能在策略
 */
public class IntegerInStrategy implements RuleStrategy {
    @Override
    public Predicate applyRule(PathBuilder<?> entityPath, String fieldName, String ruleValue) {
        NumberPath<Integer> path = entityPath.getNumber(fieldName, Integer.class);
        // "1,2,3" yields [1, 2, 3]. Spaces after commas, as in "1, 2", make Integer.valueOf throw
        // NumberFormatException.
        String[] numbersStrArray = ruleValue.split(",");
        Integer[] numbers = Arrays.stream(numbersStrArray)
                .map(Integer::valueOf)
                .toArray(Integer[]::new);
        return path.in(numbers);
    }

}
