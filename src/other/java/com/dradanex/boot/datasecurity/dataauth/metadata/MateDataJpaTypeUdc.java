/*
 * Handles UDC-typed fields by forwarding IN, EQ and CONTAINS to MateDataJpaTypeText, so UDC
 * constraint values are matched as text. BETWEEN is not forwarded and returns null.
 */
package com.dradanex.boot.datasecurity.dataauth.metadata;

import com.querydsl.core.types.Predicate;

/**
 * UDC类型字段的元数据条件构造,按文本类型处理
 */
class MateDataJpaTypeUdc implements BaseMateDataJpaInterface {

    /**
     * in
     * @param mateDataPredicateParam mateDataPredicateParam 参数
     * @return Predicate
     */
    @Override
    public Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam) {
        // This class holds no fields, and a fresh text strategy is created on each call.
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaIn(mateDataPredicateParam);
    }

    /**
     * 等于
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    @Override
    public Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam) {
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaEq(mateDataPredicateParam);
    }
    /**
     * 存在于
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    @Override
    public Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam) {
        MateDataJpaTypeText mateDataJpaTypeText = new MateDataJpaTypeText();
        return mateDataJpaTypeText.mateDataPredicateJpaContains(mateDataPredicateParam);
    }

    /**
     * between
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    @Override
    @Deprecated
    public Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam) {
        // Unlike the integer strategy, this returns null without logging, so an unsupported
        // BETWEEN on a UDC field leaves no log entry.
        return null;
    }
}
