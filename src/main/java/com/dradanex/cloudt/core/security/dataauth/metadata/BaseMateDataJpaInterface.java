package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.querydsl.core.types.Predicate;

/**
 * <p>说明：元数据构建，查询条件</p>
 *
 */
interface BaseMateDataJpaInterface {

    /**
     * <p>说明：元数据构建，查询条件，in查询</p>
     *jpa
     * @param mateDataPredicateParam 元数据构建查询条件的数据传输对象
     * @return 查询条件
     */
     Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam);

    /**
     * <p>说明：元数据构建，查询条件，等于</p>
     *
     * @param mateDataPredicateParam 元数据构建查询条件的数据传输对象
     * @return 查询条件
     */
     Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam);

    /**
     * <p>说明：元数据构建，查询条件，包含</p>
     *
     * @param mateDataPredicateParam 元数据构建查询条件的数据传输对象
     * @return 查询条件
     */
     Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam);

    /**
     * <p>说明：元数据构建，查询条件，区间</p>
     *
     * @param mateDataPredicateParam 元数据构建查询条件的数据传输对象
     * @return 查询条件
     */
     Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam);

}
