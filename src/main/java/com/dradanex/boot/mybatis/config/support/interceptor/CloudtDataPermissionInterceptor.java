/*
 * Narrows annotated SELECT statements to the rows that the current data-permission rules allow.
 * beforeQuery finds the mapper method carrying DataSecurity, fetches the rule set and locates the
 * annotated entity's table in the FROM or JOIN list. It then builds one predicate per role code
 * through buildPredicate, which recurses into rule groups and registers one parameter mapping and
 * one value per bound value through addParams. Role predicates are OR-ed and AND-ed onto the
 * existing WHERE. The new mappings are then moved ahead of any placeholders that follow the WHERE
 * clause, and the SQL and mappings are written back to the BoundSql.
 */
package com.dradanex.boot.mybatis.config.support.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.common.DataSecurity;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.common.extension.DprValueType;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.boot.mybatis.common.AbstractCloudtInnerInterceptor;
import com.dradanex.boot.mybatis.expression.RawStringExpression;
import com.dradanex.boot.mybatis.util.MyBatisUtil;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.springframework.util.Assert;

/**
 * cloudt 数据权限内部拦截器
 */
public class CloudtDataPermissionInterceptor extends AbstractCloudtInnerInterceptor {

    private final static Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(CloudtDataPermissionInterceptor.class);

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter,
                            RowBounds rowBounds, ResultHandler resultHandler,
                            BoundSql boundSql) throws SQLException {
        // Only SELECT statements are rewritten; inserts, updates and deletes pass through
        // untouched.
        if (ms.getSqlCommandType() != SqlCommandType.SELECT) {
            return;
        }

        // 检测方法上是否有DataSecurity注解，如果有，则执行动态SQL拼接或数据权限赋值等逻辑
        final Method method = getDataSecurityMethod(ms);
        // A mapper whose method lacks DataSecurity is left unfiltered.
        if (method == null) {
            return;
        }

        final SysDprRoleApiRowColumnRuleDTO dataPermission = DataSecurityUtil.getDataPermission();
        // With no rule set or an empty rule list, the query runs without any permission predicate.
        if (dataPermission == null || CollUtil.isEmpty(dataPermission.getSysDprRoleApiDataRuleListQueryDTO())) {
            // 数据权限为空
            return;
        }

        final DataSecurity dataSecurity = method.getAnnotation(DataSecurity.class);

        // 为SQL应用数据权限

        // 查找主表
        final Class<?> entityClass = dataSecurity.entityClass();
        final TableInfo tableInfo = super.getTableInfo(entityClass);
        // The annotation's entity must map to a table; otherwise Assert throws
        // IllegalArgumentException naming the entity.
        Assert.notNull(tableInfo, () -> "实体[" + entityClass.getName() + "]未找到对应的表信息");

        Statement statement = super.parseSql(ms, boundSql.getSql());
        if (!(statement instanceof Select)) {
            return;
        }

        // The select body is treated as a single PlainSelect, and the predicate goes onto its
        // WHERE.
        final PlainSelect selectBody = (PlainSelect) ((Select) statement).getSelectBody();
        final Table table = lookForTable(dataSecurity, tableInfo, selectBody);
        // A missing table is an error rather than a skip, so an annotated query must reference the
        // entity's table, with the annotated alias if one is set.
        if (table == null) {
            throw new RuntimeException("未查询到数据权限对应的表：" + ms.getId() + "," + tableInfo.getTableName());
        }

        /*
         * 根据角色、角色中的规则，组装预测内容，每个角色的规则转为一个JSQL表达式中，
         * 当角色间是关系（and/or），此时进行表达式组合。
         */
        final MybatisConfiguration configuration = super.getMybatisConfiguration();
        // New values must go into the map MyBatis reads when binding: the parameter object itself
        // when it is a Map, otherwise the additional parameters.
        Map<String, Object> parameterMap = boundSql.getParameterObject() instanceof Map ? (Map<String, Object>) boundSql.getParameterObject() : null;
        if (parameterMap == null) {
            // 动态parameter 是基于parameterMap，所以parameterObject 为空时，去additionalParameter 中取
            parameterMap = boundSql.getAdditionalParameters();
        }

        // A mutable copy is taken so mappings can be appended and later reordered; originalSize
        // marks where the appended permission mappings begin.
        List<ParameterMapping> parameterMappings = new ArrayList<>(boundSql.getParameterMappings() == null ? Collections.emptyList() : boundSql.getParameterMappings());
        final int originalSize = parameterMappings.size();

        // Rules are grouped by role code, so each role yields at most one predicate.
        Map<String, List<SysDprRoleApiDataRuleListQueryDTO>> rolePermissionMap = dataPermission.getSysDprRoleApiDataRuleListQueryDTO()
                .stream().collect(Collectors.groupingBy(BaseDataSecurityRuleDTO::getRoleCode));

        // paramIndex is shared across all roles and nested groups, so each generated parameter
        // name gets a distinct index.
        final AtomicInteger paramIndex = new AtomicInteger(0);
        final List<Expression> expressions = new ArrayList<>(64);
        for (Map.Entry<String, List<SysDprRoleApiDataRuleListQueryDTO>> rolePermissionEntry : rolePermissionMap.entrySet()) {
            final DprRuleRelationEnum relation = DataSecurityUtil.getRelation(rolePermissionEntry.getValue());
            final Expression exp = buildPredicate(table, tableInfo, relation, rolePermissionEntry.getValue(), configuration, parameterMap, paramIndex, parameterMappings);
            // A role whose rules all name unknown properties yields null and is dropped.
            if (exp != null) {
                expressions.add(exp);
            }
        }

        if (expressions.isEmpty()) {
            return;
        }

        // Roles are combined with OR, so a row visible under any one role is returned.
        final Expression dprExpression = buildGroupExpression(expressions, false);
        // The original WHERE is parenthesized before the AND so its own OR terms cannot bypass the
        // permission predicate; e.g. a = ? OR b = ? becomes (a = ? OR b = ?) AND (...).
        selectBody.setWhere(selectBody.getWhere() == null ? dprExpression : new AndExpression(new Parenthesis(selectBody.getWhere()), dprExpression));

        // WHERE之后的占位符（如HAVING、LIMIT）对应的参数需保持在末尾
        final String whereSql = " WHERE " + selectBody.getWhere();
        final String fullSql = selectBody.toString();
        // Counts placeholders rendered after the WHERE clause, such as in GROUP BY, HAVING or
        // LIMIT. Example: 3 original mappings with one in LIMIT gives tailCount 1, so the
        // permission mappings go in at index 2, just before the LIMIT value, matching their place
        // at the end of the WHERE.
        final int tailCount = countPlaceholder(fullSql.substring(fullSql.indexOf(whereSql) + whereSql.length()));
        final List<ParameterMapping> dprMappings = new ArrayList<>(parameterMappings.subList(originalSize, parameterMappings.size()));
        // The appended mappings are cut from the end before being reinserted, so none appears
        // twice.
        parameterMappings.subList(originalSize, parameterMappings.size()).clear();
        // Math.max keeps the insert index from going negative when tailCount exceeds originalSize.
        parameterMappings.addAll(Math.max(0, originalSize - tailCount), dprMappings);

        // The mapping list and the SQL text are both written back and must stay in step, since
        // placeholders bind by position.
        PluginUtils.MPBoundSql mpbs = PluginUtils.mpBoundSql(boundSql);

        // 1. 设置parameterMapping
        mpbs.parameterMappings(parameterMappings);
        // 2. 设置SQL
        mpbs.sql(selectBody.toString());
    }

    /**
     * 创建式子
     */
    private Expression buildPredicate(Table table, TableInfo tableInfo,
                                      DprRuleRelationEnum relation, List<SysDprRoleApiDataRuleListQueryDTO> ruleList,
                                      MybatisConfiguration configuration, Map<String, Object> parameterMap,
                                      AtomicInteger paramIndex, List<ParameterMapping> parameterMappings) {
        // Turns one role's or group's rules into a single expression joined by relation, recursing
        // into nested groups. It returns null for an empty list or when every rule is skipped.
        // Expressions and their mappings are appended in the same traversal order, so placeholder
        // order in the SQL matches mapping order.
        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }

        final List<Expression> expressions = new ArrayList<>();
        Expression exp = null;
        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                // 如果是组，先进行递归组装
                final DprRuleRelationEnum groupRelation = DprRuleRelationEnum.valueOf(rule.getDprRuleRelation());
                // A group's own relation decides how its child rules combine; valueOf throws if
                // the stored relation name is not an enum constant.
                exp = buildPredicate(table, tableInfo, groupRelation, rule.getGroupRules(), configuration, parameterMap, paramIndex, parameterMappings);
                if (exp != null) {
                    expressions.add(exp);
                }
                continue;
            }

            // 拥有全部数据权限：等于、包含时不限制，其他条件时无数据
            if (DprValueType.ALL_DATA.equals(rule.getDprRuleValue())) {
                // ALL_DATA is checked before the field lookup: Equal or InList yields the
                // always-true 1 = 1, any other condition the always-false 1 <> 1, and no parameter
                // is bound.
                boolean all = DprRuleConditionEnum.Equal.name().equals(rule.getDprRuleCondition()) || DprRuleConditionEnum.InList.name().equals(rule.getDprRuleCondition());
                expressions.add(new RawStringExpression(all ? "1 = 1" : "1 <> 1"));
                continue;
            }

            // 获取字段信息
            final TableFieldInfo fieldInfo = tableInfo.getFieldList().stream().filter(t -> t.getProperty().equals(rule.getDprRuleField())).findFirst().orElse(null);
            // The key property is not in the field list, so a rule on it is matched separately
            // against the key property name.
            final boolean keyRule = fieldInfo == null && tableInfo.getKeyProperty() != null && tableInfo.getKeyProperty().equals(rule.getDprRuleField());
            // Rules naming a property that is neither a mapped field nor the key are skipped
            // without error.
            if (fieldInfo == null && !keyRule) {
                continue;
            }

            // 根据rule及参数类型创建表达式
            final String[] values = rule.getDprRuleValue().split(",");

            // Values are split on commas without trimming, so "a,b" gives two placeholders (?,?)
            // and any spaces stay in each value.
            final InExpression expression = new InExpression();
            expression.setLeftExpression(new Column(table, keyRule ? tableInfo.getKeyColumn() : fieldInfo.getColumn()));
            // paramIndex advances here by the value count and again per value in addParams.
            // Starting at 0 with two values, the names use indices 2 and 3 and the index ends at
            // 4; names stay distinct because the index only grows.
            expression.setRightExpression(new RawStringExpression(generatePlaceholder(paramIndex.getAndAdd(values.length), values.length)));

            // 根据条件决定是否取反
            final DprRuleConditionEnum condition = DprRuleConditionEnum.valueOf(rule.getDprRuleCondition());
            // Equal and InList both map to IN, NotEqual and NotIn to NOT IN; any other constant
            // throws, and an unknown name already fails in valueOf.
            switch (condition) {
                case Equal:
                case InList:
                    break;
                case NotEqual:
                case NotIn:
                    expression.setNot(true);
                    break;
                default:
                    throw new IllegalArgumentException("不支持的条件：" + condition);
            }
            expressions.add(expression);

            // 添加参数
            addParams(keyRule ? tableInfo.getKeyProperty() : fieldInfo.getProperty(), keyRule ? tableInfo.getKeyType() : fieldInfo.getPropertyType(),
                    values, configuration, parameterMap, paramIndex, parameterMappings);

        }

        // Rules combine with AND only for DPR_RULE_RELATION_AND; every other relation gives OR.
        return buildGroupExpression(expressions, relation == DprRuleRelationEnum.DPR_RULE_RELATION_AND);
    }

    /**
     * 为表达式加上括号
     */
    private Expression buildGroupExpression(List<Expression> expressionList, boolean and) {
        // Returns null for an empty list and a lone expression unwrapped. Otherwise it left-folds
        // with AND or OR and parenthesizes the result, e.g. [a, b, c] with and gives (a AND b AND
        // c).
        if (CollUtil.isEmpty(expressionList)) {
            return null;
        }
        if (expressionList.size() == 1) {
            return expressionList.get(0);
        }

        Expression exp = null;
        for (Expression expression : expressionList) {
            exp = exp == null ? expression :
                    (and ? new AndExpression(exp, expression) : new OrExpression(exp, expression));
        }

        return new Parenthesis(exp);
    }

    /**
     * 按属性名及类型添加参数
     */
    private void addParams(String property, Class<?> propertyType, String[] values, MybatisConfiguration config, Map<String, Object> parameterMap,
                           AtomicInteger paramIndex, List<ParameterMapping> parameterMappings) {
        // Each value gets a mapping typed by the property's Java type and a converted value stored
        // under the same name, so MyBatis binds it when it reaches the matching placeholder.
        final String prefix = "__cloudtDpr_";

        for (String value : values) {
            String name = prefix + paramIndex.getAndIncrement() + "_" + property;
            parameterMappings.add(new ParameterMapping.Builder(config, name, propertyType).build());
            parameterMap.put(name, convertParam(value, propertyType));
        }
    }

    /**
     * 统计SQL片段中的占位符数量
     */
    private int countPlaceholder(String sql) {
        // Counts each '?' character in the given text.
        return (int) sql.chars().filter(c -> c == '?').count();
    }

    /**
     * 转换为实际参数
     * <p>支持：String/Integer/int/Long/long/Double/double/Float/float/Boolean/boolean</p>
     */
    private Object convertParam(String value, Class<?> clazz) {
        // Numeric parses throw NumberFormatException on text such as " 2"; Boolean.parseBoolean
        // gives true only for "true", ignoring case; unlisted types fall through to the raw
        // string.
        if (clazz == String.class) {
            return value;
        }

        if (clazz == Integer.class || clazz == int.class) {
            return Integer.parseInt(value);
        }
        if (clazz == Long.class || clazz == long.class) {
            return Long.parseLong(value);
        }
        if (clazz == Double.class || clazz == double.class) {
            return Double.parseDouble(value);
        }
        if (clazz == Float.class || clazz == float.class) {
            return Float.parseFloat(value);
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            return Boolean.parseBoolean(value);
        }

        return value;
    }

    /**
     * 生成占位符
     */
    private String generatePlaceholder(int startIndex, int size) {
        // For size 3 this returns (?,?,?).
        final StringJoiner joiner = new StringJoiner(",", "(", ")");
        for (int i = 0; i < size; i++) {
            joiner.add("?");
        }
        return joiner.toString();
    }

    /**
     * 查找Table
     * <p>
     * 在主查询表及join的表中查找，若注解指定了表别名，则别名也需一致
     * </p>
     *
     * @param dataSecurity 注解
     * @param tableInfo    tableInfo
     * @param selectBody   selectBody
     * @return 表
     */
    private Table lookForTable(DataSecurity dataSecurity, TableInfo tableInfo, PlainSelect selectBody) {
        // The FROM table is tried first, then joins in order. Table names compare ignoring case,
        // but aliases compare exactly, and only plain tables are considered, never subqueries.
        boolean hasAlias = CharSequenceUtil.isNotBlank(dataSecurity.tableAlias());

        final String tableName = tableInfo.getTableName();

        Table table = selectBody.getFromItem() instanceof Table ? (Table) selectBody.getFromItem() : null;
        if (table != null && tableName.equalsIgnoreCase(table.getName())) {
            // 当前query的主table是需要处理的
            if (!hasAlias) {
                return table;
            }
            // A name match with a different or missing alias falls through to the joins, so in a
            // self-join the annotation's alias selects which copy is filtered.
            if (table.getAlias() != null && dataSecurity.tableAlias().equals(table.getAlias().getName())) {
                return table;
            }
        }

        if (CollUtil.isEmpty(selectBody.getJoins())) {
            return null;
        }

        for (Join join : selectBody.getJoins()) {
            table = join.getRightItem() instanceof Table ? (Table) join.getRightItem() : null;
            if (table == null || !tableName.equalsIgnoreCase(table.getName())) {
                // 表名不一致，跳过
                continue;
            }

            if (hasAlias) {
                if (table.getAlias() != null && dataSecurity.tableAlias().equals(table.getAlias().getName())) {
                    // 表别名一致，表示需要处理
                    return table;
                }
            } else {
                // Without an alias in the annotation, the first join with the table name wins.
                return table;
            }

        }

        return null;
    }

    /**
     * 获取标记DataSecurity的方法
     */
    private Method getDataSecurityMethod(MappedStatement ms) {
        // A mapper method id can resolve to several same-named methods; only annotated ones count,
        // and the first of them is used.
        final List<Method> methods = MyBatisUtil.getMethodsByMapperMethodId(ms.getId());
        final List<Method> targetMethods = methods.stream().filter(t -> t.isAnnotationPresent(DataSecurity.class)).collect(Collectors.toList());

        if (targetMethods.isEmpty()) {
            return null;
        }

        // Warns when some but not all same-named methods are annotated, since the id alone does
        // not tell which one was called.
        if (targetMethods.size() != methods.size()) {
            logger.warn("数据权限拦截时发现多个重名的方法，请注意可能存在风险：{}", ms.getId());
        }

        return targetMethods.get(0);
    }
}
