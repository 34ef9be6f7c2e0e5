/*
 * Keeps a retired business-filter method that reports failure for any arguments, plus a helper
 * that splits comma-separated values.
 */
package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.jpa.impl.JPAQuery;

import org.apache.commons.lang3.StringUtils;

@Deprecated(forRemoval = true)
public class DataAuthBusinessJpaUtil {

    public DataAuthResult<MateDatePredicateVo> dataAuthBusinessJpaUtil(JPAQuery<?> jpaQuery, EntityPathBase<?> entityPathBase, String domainCode){
        return DataAuthResult.fail("该方法以过时");
    }

    /**
     * 按 ‘,’ 拆分字段值
     * @param  fieldValue 字段值
     * @return 拆分结果，字段值为空时返回null
     */
    public static String[] splitFieldValue(String fieldValue){
        // Null or empty input returns null rather than an empty array; otherwise split keeps inner
        // empty entries but drops trailing ones, so a,,b, gives three elements.
        if(StringUtils.isEmpty(fieldValue)){
            return null;
        }
        return  fieldValue.split(",");
    }
}
