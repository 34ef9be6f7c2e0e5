/*
 * Builds QueryDSL predicates on an Integer column from the text value in MateDataPredicateParam.
 * The value is split by DataAuthBusinessJpaUtil, each piece is parsed to Integer, and the result
 * is matched against a number path that JpaMetadataUtil creates from the param's metadata and
 * field code. Only in and eq produce a predicate; contains and between log an error and return
 * null, and in and eq also return null when the split yields nothing.
 */
package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>说明：元数据构建类型（java.lang.Integer）</p>
 *
 */
public class MateDataJpaTypeInteger implements BaseMateDataJpaInterface {

    private static final Logger log = LoggerFactory.getLogger(MateDataJpaTypeInteger.class);

    @Override
    public Predicate mateDataPredicateJpaIn(MateDataPredicateParam mateDataPredicateParam) {
        String fieldValue = mateDataPredicateParam.getFieldValue();
        String[] strArray = DataAuthBusinessJpaUtil.splitFieldValue(fieldValue);
        // A null or empty split means no condition, so the caller gets null instead of a
        // predicate.
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (String s : strArray) {
            // Integer.valueOf throws NumberFormatException for any piece that is not a whole
            // number within int range, which aborts the whole call.
            list.add(Integer.valueOf(s));
        }
        NumberPath<Integer> numberPath = new JpaMetadataUtil(mateDataPredicateParam.getMetadata())
                .createNumberField(mateDataPredicateParam.getFieldCode(), Integer.class);
        return numberPath.in(list);
    }

    @Override
    public Predicate mateDataPredicateJpaEq(MateDataPredicateParam mateDataPredicateParam) {
        String fieldValue = mateDataPredicateParam.getFieldValue();
        String[] strArray = DataAuthBusinessJpaUtil.splitFieldValue(fieldValue);
        if (strArray == null || strArray.length == 0) {
            return null;
        }
        // Only the first piece is used; for example a value that splits into "3" and "7" yields a
        // field equal to 3.
        Integer strInt = Integer.valueOf(strArray[0]);
        NumberPath<Integer> numberPath = new JpaMetadataUtil(mateDataPredicateParam.getMetadata())
                .createNumberField(mateDataPredicateParam.getFieldCode(), Integer.class);
        return numberPath.eq(strInt);
    }

    @Override
    @Deprecated
    public Predicate mateDataPredicateJpaContains(MateDataPredicateParam mateDataPredicateParam) {
        log.error("整形暂时不支持Contains");
        return null;
    }

    @Override
    @Deprecated
    public Predicate mateDataPredicateJpaBetween(MateDataPredicateParam mateDataPredicateParam) {
        log.error("整形暂时不支持Between");
        return null;
    }

}
