/*
 * Turns the current data permission rules into one SQL predicate and appends it to a MyBatis-Plus
 * wrapper. Rules are grouped by role code. Each role's rules become a parenthesised clause joined
 * by that role's relation, and nested groups recurse. The role clauses are then OR-ed together.
 * Each value becomes a {n} placeholder numbered by a shared counter, while the converted value
 * goes into a shared params list in the same order, so placeholder n matches params[n].
 */
package com.dradanex.boot.mybatis.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.interfaces.Join;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.common.extension.DprValueType;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * Mybatis提供的获取数据字段的工具类
 */
public class MyBatisDataSecurityUtil {

    /**
     * 根据当前数据权限规则，为查询条件追加过滤语句
     */
    public static <T> void applyDataPermission(Join<?> wrapper, Class<T> entityClass) {
        // With no permission object or an empty rule list, the wrapper is left unchanged.
        SysDprRoleApiRowColumnRuleDTO dataPermission = DataSecurityUtil.getDataPermission();
        if (dataPermission == null || CollUtil.isEmpty(dataPermission.getSysDprRoleApiDataRuleListQueryDTO())) {
            return;
        }
        TableInfo tableInfo = TableInfoHelper.getTableInfo(entityClass);
        // Spring's Assert throws IllegalArgumentException when the entity has no registered table
        // info.
        Assert.notNull(tableInfo, () -> "实体[" + entityClass.getName() + "]未找到对应的表信息");
        // 根据roleCode分组
        Map<String, List<SysDprRoleApiDataRuleListQueryDTO>> rolePermissionMap = dataPermission.getSysDprRoleApiDataRuleListQueryDTO().stream()
                .collect(Collectors.groupingBy(BaseDataSecurityRuleDTO::getRoleCode));

        // Role clauses are OR-ed, so two roles give a form like "((dept_id in ({0})) or (org_id in
        // ({1},{2})))".
        StringJoiner joiner = new StringJoiner(" or ", "(", ")");
        boolean sqlEmpty = true;
        // The counter and the params list are passed to every recursive call. The counter advances
        // by exactly the number of values added, which keeps placeholder numbers aligned with list
        // positions.
        AtomicInteger paramIndex = new AtomicInteger(0);
        List<Object> params = new ArrayList<>(64);
        // 将每一组规则进行拼接
        for (Map.Entry<String, List<SysDprRoleApiDataRuleListQueryDTO>> rolePermissionEntry : rolePermissionMap.entrySet()) {
            DprRuleRelationEnum relation = DataSecurityUtil.getRelation(rolePermissionEntry.getValue());
            String sql = buildPredicate(tableInfo, relation,  rolePermissionEntry.getValue(), params, paramIndex);
            if (sql != null) {
                joiner.add(sql);
                sqlEmpty = false;
            }
        }
        // If no role produced a clause, for example because every rule field is missing from the
        // entity, no filter is applied, so the joiner's bare "()" is never used.
        if (sqlEmpty) {
            return;
        }
        String sql = joiner.toString();
        // apply replaces each {n} with params[n] as a bound parameter.
        wrapper.apply(sql, params.toArray());
    }

    /**
     * Returns null when the list is empty or no rule produced a clause, and callers skip null
     * results.
     */
    private static String buildPredicate(TableInfo tableInfo, DprRuleRelationEnum relation, List<SysDprRoleApiDataRuleListQueryDTO> ruleList, List<Object> params, AtomicInteger paramIndex) {
        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }
        // Only the OR relation joins with " or ". Any other value, including null, joins with "
        // and ".
        StringJoiner joiner = new StringJoiner(relation == DprRuleRelationEnum.DPR_RULE_RELATION_OR ? " or " : " and ", "(", ")");
        String exp = null;
        boolean sqlEmpty = true;
        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                // A group rule recurses with its own relation string. valueOf throws if that
                // string is not a constant name.
                exp = buildPredicate(tableInfo, DprRuleRelationEnum.valueOf(rule.getDprRuleRelation()), rule.getGroupRules(), params, paramIndex);
                if (exp != null) {
                    joiner.add(exp);
                    sqlEmpty = false;
                }
                continue;
            }
            // 拥有全部数据权限：等于、包含时不限制，其他条件时无数据
            if (DprValueType.ALL_DATA.equals(rule.getDprRuleValue())) {
                // Equal or InList with the all-data value yields an always-true clause, and any
                // other condition yields an always-false one. Neither consumes a parameter.
                boolean all = DprRuleConditionEnum.Equal.name().equals(rule.getDprRuleCondition()) || DprRuleConditionEnum.InList.name().equals(rule.getDprRuleCondition());
                joiner.add(all ? "1 = 1" : "1 <> 1");
                sqlEmpty = false;
                continue;
            }
            TableFieldInfo fieldInfo = tableInfo.getFieldList().stream().filter(t -> t.getProperty().equals(rule.getDprRuleField())).findFirst().orElse(null);
            // The primary key is checked apart from the field list, because it is matched through
            // the key property.
            boolean keyField = tableInfo.getKeyProperty() != null && tableInfo.getKeyProperty().equals(rule.getDprRuleField());
            // Skipping adds neither a placeholder nor a parameter, so numbering stays consistent.
            if (fieldInfo == null && !keyField) {
                // 实体没有该属性，跳过
                continue;
            }
            // A value such as "10,20" splits into two parameters.
            String[] values = rule.getDprRuleValue().split(",");

            // 根据属性的列名和条件构建sql表达式
            DprRuleConditionEnum condition = DprRuleConditionEnum.valueOf(rule.getDprRuleCondition());
            String sql = fieldInfo != null ? fieldInfo.getColumn() : tableInfo.getKeyColumn();
            switch (condition) {
                case Equal:
                case InList:
                    // With the counter at 3 and values "10,20", this builds "dept_id in ({3},{4})"
                    // and leaves the counter at 5.
                    sql += " in " + generatePlaceholder(paramIndex.getAndAdd(values.length), values.length);
                    break;
                case NotEqual:
                case NotIn:
                    sql += " not in " + generatePlaceholder(paramIndex.getAndAdd(values.length), values.length);
                    break;
                default:
                    // Only the four listed conditions are supported.
                    throw new IllegalArgumentException("不支持的条件：" + condition);
            }
            joiner.add(sql);
            sqlEmpty = false;
            for (String value : values) {
                // Hutool converts each string to the property type, or to the key type for the
                // primary key, and values are appended in placeholder order.
                params.add(Convert.convert(fieldInfo != null ? fieldInfo.getPropertyType() : tableInfo.getKeyType(), value));
            }
        }
        if (sqlEmpty) {
            return null;
        }
        return joiner.toString();
    }

    // 生成形如({0},{1})的参数占位符
    private static String generatePlaceholder(int startIndex, int size) {
        // For example, start 2 and size 3 give "({2},{3},{4})".
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        for (int i = 0; i < size; i++) {
            joiner.add("{" + startIndex++ + "}");
        }
        return joiner.toString();
    }
}
