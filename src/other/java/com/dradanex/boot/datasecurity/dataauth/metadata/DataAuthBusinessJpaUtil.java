/*
 * Turns data-permission constraint records into QueryDSL predicates for JPA entity queries and
 * reports the outcome as a DataAuthResult. A constraint's compare operator picks one method of a
 * BaseMateDataJpaInterface strategy, which gets a parameter object whose field code is in camel
 * case. Static helpers read an entity's @Table name and find field names by reflection.
 * splitFieldValue breaks comma-separated values for the strategy classes. The entry method needs a
 * current user in the security context.
 */
package com.dradanex.boot.datasecurity.dataauth.metadata;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.datasecurity.dataauth.enums.MateDataUdcCompropEnum;
import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysBizDataConstraintVO;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.jpa.impl.JPAQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * @className: DataAuthBusinessJpaUtil
 * @description: 数据权限fieldUDC类型为参照枚举 公共类,
 */
@Deprecated(forRemoval = true)
class DataAuthBusinessJpaUtil {

    public boolean isDataPermissionEnable() {
        return dataPermissionEnable;
    }

    public void setDataPermissionEnable(boolean dataPermissionEnable) {
        this.dataPermissionEnable = dataPermissionEnable;
    }

    private boolean dataPermissionEnable = false;

    /**
     * 业务表jpa拼接
     * @param jpaQuery jpaQuery
     * @param entityPathBase entityPathBase
     * @param domainCode domainCode
     * @return MateDatePredicateVo
     */
    public DataAuthResult<MateDatePredicateVo> dataAuthBusinessJpaUtil(JPAQuery<?> jpaQuery, EntityPathBase<?> entityPathBase, String domainCode) {
        //数据权限结果处理
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // Both the user details and the wrapped user must be present; otherwise a message-only
        // failure is returned before any entity lookup.
        if (user==null || user.getUser()==null) {
            return DataAuthResult.fail("没有获取到当前用户权限信息");
        }
        StringBuilder failString = new StringBuilder();
        Predicate predicate = null;
        // The holder is built before the check so the INVALID failure can still carry it; its
        // constraint list is left unset.
        MateDatePredicateVo mateDatePredicateVo = MateDatePredicateVo.builder()
                .jpaPredicate(predicate)
                .build();
        // A null predicate yields INVALID with the entity's @Table name and failString in the
        // message; for an entity without @Table the name part reads "null".
        if (predicate == null) {
            Class<?> jpaDoClass = entityPathBase.getType();
            return DataAuthResult.fail(DateAuthResultCode.INVALID, mateDatePredicateVo, getTableName(jpaDoClass) + "没有找到匹配的配置条件表/字段:" + failString.toString());
        }
        return DataAuthResult.ok(mateDatePredicateVo);
    }

    /**
     * Dispatches by comparing the compare operator code to the enum constant names, e.g. "IN"
     * calls mateDataPredicateJpaIn. A null or unmatched code, or a strategy that returns null,
     * gives null.
     */
    private Predicate getDataCompropPredicate(SysBizDataConstraintVO sysBizDataConstraintVO, PathMetadata metadata, BaseMateDataJpaInterface baseMateDataJpaInterface) {
        MateDataPredicateParam mateDataPredicateParam = this.setMateDataPredicateParam(metadata, sysBizDataConstraintVO);
        Predicate baseMateDataJpaPredicate = null;
        if (MateDataUdcCompropEnum.IN.toString().equals(sysBizDataConstraintVO.getCompareOpCode())) {
            baseMateDataJpaPredicate = baseMateDataJpaInterface.mateDataPredicateJpaIn(mateDataPredicateParam);
        } else if (MateDataUdcCompropEnum.EQ.toString().equals(sysBizDataConstraintVO.getCompareOpCode())) {
            baseMateDataJpaPredicate = baseMateDataJpaInterface.mateDataPredicateJpaEq(mateDataPredicateParam);
        } else if (MateDataUdcCompropEnum.BETWEEN.toString().equals(sysBizDataConstraintVO.getCompareOpCode())) {
            baseMateDataJpaPredicate = baseMateDataJpaInterface.mateDataPredicateJpaBetween(mateDataPredicateParam);
        } else if (MateDataUdcCompropEnum.CONTAINS.toString().equals(sysBizDataConstraintVO.getCompareOpCode())) {
            baseMateDataJpaPredicate = baseMateDataJpaInterface.mateDataPredicateJpaContains(mateDataPredicateParam);
        }
        return baseMateDataJpaPredicate;
    }

    private MateDataPredicateParam setMateDataPredicateParam(PathMetadata metadata, SysBizDataConstraintVO sysBizDataConstraintVO) {
        MateDataPredicateParam mateDataPredicateParam = new MateDataPredicateParam();
        mateDataPredicateParam.setMetadata(metadata);
        mateDataPredicateParam.setTableCode(sysBizDataConstraintVO.getTableCode());
        // Snake-case codes become entity property names, e.g. "user_id" becomes "userId", the form
        // the strategies hand to JpaMetadataUtil.
        mateDataPredicateParam.setFieldCode(CharSequenceUtil.toCamelCase(sysBizDataConstraintVO.getFieldCode()));
        mateDataPredicateParam.setFieldValue(sysBizDataConstraintVO.getConstraintValues());
        mateDataPredicateParam.setFieldUdcType(sysBizDataConstraintVO.getFieldUdcType());
        return mateDataPredicateParam;
    }

    /**
     * 获取jpa typeDo指定的table_name
     * @param clazz 参数
     * @return String
     */
    private static String getTableName(Class<?> clazz) {
        Table annotation = clazz.getAnnotation(Table.class);
        if (annotation != null) {
            return annotation.name();
        }
        return null;
    }

    /**
     * 元数据表名称和jpa表名称相同
     * @param clazz 参数
     * @return boolean
     */
    private static boolean isTableName(Class<?> clazz, String tableCode) {
        String tableDoName = getTableName(clazz);
        // A null or empty tableCode gives false, and an entity without @Table never matches since
        // a non-null code never equals null; matching is case-sensitive.
        return (tableCode != null && !tableCode.equals("") && tableCode.equals(tableDoName));
    }

    /**
     * 字段名(转驼峰后)是否为该类或其父类声明的字段
     */
    private static boolean isColumnName(Class<?> clazz, String fieldName) {
        // Only fields declared on the class and its direct superclass are collected, so a field
        // declared on a grandparent is not found.
        Field[] fields = clazz.getDeclaredFields();
        List<Field> fieldsList = new ArrayList<>();
        Collections.addAll(fieldsList, fields);
        //获取父类参数
        Class<?> pc = clazz.getSuperclass();
        if (null != pc) {
            Field[] pFields = pc.getDeclaredFields();
            Collections.addAll(fieldsList, pFields);
        }
        String columnName = CharSequenceUtil.toCamelCase(fieldName);
        boolean isColumn = false;
        for (Field field : fieldsList) {
            if (columnName.equals(field.getName())) {
                isColumn = true;
                break;
            }
        }
        return isColumn;
    }

    /**
     * Split字符串
     * @param fieldValue 参数
     * @return String[]
     */
    public static String[] splitFieldValue(String fieldValue) {
        // Null and "" both return null rather than an empty array, so callers must test for null.
        if (StringUtils.isEmpty(fieldValue)) {
            return null;
        }
        // Parts are not trimmed and trailing empty parts are dropped: "1,2," gives ["1","2"], "1,
        // 2" keeps " 2", and "," gives an empty array.
        return fieldValue.split(",");
    }
}
