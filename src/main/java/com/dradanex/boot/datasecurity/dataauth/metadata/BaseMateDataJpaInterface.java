package com.dradanex.boot.datasecurity.dataauth.metadata;

import com.querydsl.core.types.Predicate;

/**
 * 元数据基础类
 */
interface BaseMateDataJpaInterface {
    /**
     * in
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam);

    /**
     * 等于
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam);

    /**
     * 存在于
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam);

    /**
     * between
     * @param mateDataPredicateParam mateDataPredicateParam  参数
     * @return Predicate
     */
    Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam);
}
