/*
 * Handles UDC-typed fields as text: in, eq and contains each create a new MateDataJpaTypeText and
 * return its predicate for the same, unchanged param. Between is not delegated and returns null
 * without logging.
 */
package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.querydsl.core.types.Predicate;

/**
 * <p>说明：元数据构建类型（Udc）</p>
 *
 */
public class MateDataJpaTypeUdc implements BaseMateDataJpaInterface {

    @Override
    public Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam) {
        // The param's fieldUdcType is not read on this path before it is handed to the text
        // builder.
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaIn(mateDataPredicateParam);
    }

    @Override
    public Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam) {
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaEq(mateDataPredicateParam);
    }

    @Override
    public Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam) {
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaContains(mateDataPredicateParam);
    }

    @Override
    @Deprecated
    public Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam) {
        return null;
    }

}
