/*
 * Builds QueryDSL predicates on an Integer entity property from a constraint's comma-separated
 * value string. Each supported call creates a NumberPath from the parameter's path metadata and
 * camel-case field code through JpaMetadataUtil. Only IN and EQ produce predicates; CONTAINS and
 * BETWEEN log an error and return null.
 */
package com.dradanex.boot.datasecurity.dataauth.metadata;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 整型字段的元数据条件构造
 */
class MateDataJpaTypeInteger implements BaseMateDataJpaInterface {
    private final static Logger log = LoggerFactory.getLogger(MateDataJpaTypeInteger.class);

    /**
     * in操作
     * @param mateDataPredicateParam 参数
     * @return Predicate
     */
    @Override
    public Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam) {
        String fieldValue = mateDataPredicateParam.getFieldValue();
        String[] strArray = DataAuthBusinessJpaUtil.splitFieldValue(fieldValue);
        // Null, empty or comma-only values give a null predicate instead of an IN over an empty
        // list.
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (String s : strArray) {
            // Tokens are not trimmed, so "1, 2" throws NumberFormatException on " 2", as does any
            // number outside the int range.
            list.add(Integer.valueOf(s));
        }
        NumberPath<Integer> numberPath = new JpaMetadataUtil(mateDataPredicateParam.getMetadata())
                .createNumberField(mateDataPredicateParam.getFieldCode(), Integer.class);
        return numberPath.in(list);
    }

    /**
     * 等式操作
     * @param mateDataPredicateParam 参数
     * @return Predicate
     */
    @Override
    public Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam) {
        String fieldValue = mateDataPredicateParam.getFieldValue();
        String[] strArray = DataAuthBusinessJpaUtil.splitFieldValue(fieldValue);
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        // Only the first token counts: "5,6" yields field = 5.
        Integer strInt = Integer.valueOf(strArray[0]);

        NumberPath<Integer> numberPath = new JpaMetadataUtil(mateDataPredicateParam.getMetadata())
                .createNumberField(mateDataPredicateParam.getFieldCode(), Integer.class);
        return numberPath.eq(strInt);
    }

    /**
     * 存在于
     * @param mateDataPredicateParam 参数
     * @return null
     */
    @Deprecated
    @Override
    public Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam) {
        Predicate predicate = null;
        // CONTAINS has no integer form here; the error is logged and null goes back to the
        // dispatcher.
        log.error("整形暂时不支持Contains");
        return predicate;
    }

    /**
     * between
     * @param mateDataPredicateParam 参数
     * @return null
     */
    @Deprecated
    @Override
    public Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam) {
        Predicate predicate = null;
        log.error("整形暂时不支持Between");
        return predicate;
    }
}
