/*
 * Rewrites INSERT and UPDATE SQL before MyBatis builds or prepares the statement, so that
 * configured audit fill columns appear in it. Each missing column is added to the parsed
 * JSqlParser statement with a ? placeholder. A ParameterMapping and an additional parameter
 * holding its value are inserted at that placeholder's position. Values are read from the entity
 * passed to the mapper, or from a new entity stamped by CustomAuditUtil. Both hooks first ask the
 * base class's hasExecuted and return early when it reports a prior run.
 */
package com.dradanex.boot.mybatis.config.support.interceptor;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.ExceptionUtils;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.audit.CustomAuditUtil;
import com.dradanex.boot.mybatis.common.AbstractCloudtInnerInterceptor;
import com.dradanex.boot.mybatis.expression.RawStringExpression;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.slf4j.Logger;

/**
 * 处理实体的创建和更新时间记录
 *
 */
public class CloudtAuditInterceptor extends AbstractCloudtInnerInterceptor {

    private final static Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(CloudtAuditInterceptor.class);

    @Override
    public void beforeGetBoundSql(StatementHandler sh) {
        // The guard comes before the super call, so on a repeat the base class's own processing is
        // skipped as well.
        if (super.hasExecuted(sh, CloudtAuditInterceptor.class)) return;
        super.beforeGetBoundSql(sh);
        this.dealAudit(sh);
    }

    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        if (super.hasExecuted(sh, CloudtAuditInterceptor.class)) return;
        super.beforePrepare(sh, connection, transactionTimeout);
        this.dealAudit(sh);
    }

    /**
     * Only INSERT and UPDATE are rewritten; any other command type leaves the bound SQL as it is.
     */
    private void dealAudit(StatementHandler sh) {
        PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
        MappedStatement ms = mpSh.mappedStatement();
        if (ms.getSqlCommandType() == SqlCommandType.INSERT) {
            PluginUtils.MPBoundSql mpBs = mpSh.mPBoundSql();
            this.dealForInsert((Insert) parseSql(ms, mpSh.mPBoundSql().sql()), mpBs);
            return;
        }
        if (ms.getSqlCommandType() == SqlCommandType.UPDATE) {
            PluginUtils.MPBoundSql mpBs = mpSh.mPBoundSql();
            this.dealForUpdate((Update) parseSql(ms, mpBs.sql()), mpBs);
            return;
        }
    }

    private void dealForInsert(Insert statement, PluginUtils.MPBoundSql mpbs) {
        // 配置字段
        List<String> fillFields = super.getProps().getAutoInsertFillFields();
        if (fillFields.isEmpty()) {
            return;
        }
        Table table = statement.getTable();
        TableInfo tableInfo = super.getTableInfo(table.getName());
        if (tableInfo == null) {
            return;
        }
        // Keyed by Java property name because the fill lists hold property names; on duplicate
        // properties the first field wins.
        Map<String, TableFieldInfo> fieldInfoMap = super.getFieldInfos(table.getName())
            .stream().collect(Collectors.toMap(TableFieldInfo::getProperty, Function.identity(), (t1, t2) -> t1));

        List<Column> columns = statement.getColumns();
        // A generic single-table insert can have no column list, so an empty list is attached to
        // the statement to receive the fill columns.
        if (columns == null) {
            // 用于兼容通用单表 insert 无字段语句
            columns = new ArrayList<>();
            statement.setColumns(columns);
        }

        MybatisConfiguration configuration = super.getMybatisConfiguration();
        Map<String, Object> parameterMap = mpbs.additionalParameters();
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        List<ParameterMapping> parameterMappings = mpbs.parameterMappings();
        Object entity = obtainEntity(tableInfo, true, parameterMap);
        // For a single-row insert the new placeholder goes after all existing ones. With 3
        // existing mappings the first fill parameter lands at index 3 and the next at index 4.
        AtomicInteger paramIndex = new AtomicInteger(parameterMappings.size());
        for (String fillField : fillFields) {
            TableFieldInfo fillFieldInfo = fieldInfoMap.get(fillField);
            if (fillFieldInfo == null) continue;
            // The column comparison ignores case and also requires the same table, so an existing
            // column means the caller's value is kept.
            boolean exists = columns.stream().anyMatch(t -> t.getColumnName().equalsIgnoreCase(fillFieldInfo.getColumn())
                && isSameTable(t.getTable(), table));
            if (exists) continue;
            columns.add(new Column(fillFieldInfo.getColumn()));
            // Appends a ? to every value row before the parameters are placed, so the placeholder
            // counts below already include the new one.
            addInsertValue(statement);
            Object value = tableInfo.getPropertyValue(entity, fillField);
            List<Expression> rows = ((ExpressionList) statement.getItemsList()).getExpressions();
            // For several rows each row gets its own parameter. position adds up the ? counts of
            // rows seen so far, including the new ones. With mappings [a1,b1,a2,b2], row one
            // (?,?,?) inserts at index 2 and row two inserts at index 5, giving [a1,b1,X,a2,b2,X].
            // Every row gets the same value.
            if (rows.size() > 1 && rows.get(0) instanceof RowConstructor) {
                // 多行值列表，每行追加的占位符各对应一个参数
                int position = 0;
                for (Expression row : rows) {
                    position += (int) row.toString().chars().filter(c -> c == '?').count();
                    addParam(fillFieldInfo, value, configuration, parameterMap, new AtomicInteger(position - 1), parameterMappings);
                }
                continue;
            }
            addParam(fillFieldInfo, value, configuration, parameterMap, paramIndex, parameterMappings);
        }
        // Re-serializes the modified statement so the bound SQL and the parameter mappings stay in
        // step.
        mpbs.sql(statement.toString());
        mpbs.parameterMappings(parameterMappings);
    }

    private void dealForUpdate(Update statement, PluginUtils.MPBoundSql mpbs) {
        // 配置字段
        List<String> fillFields = super.getProps().getAutoUpdateFillFields();
        if (fillFields.isEmpty()) {
            return;
        }
        Table table = statement.getTable();
        TableInfo tableInfo = super.getTableInfo(table.getName());
        if (tableInfo == null) {
            return;
        }
        Map<String, TableFieldInfo> fieldInfoMap = super.getFieldInfos(table.getName())
            .stream().collect(Collectors.toMap(TableFieldInfo::getProperty, Function.identity(), (t1, t2) -> t1));

        ArrayList<UpdateSet> updateSets = statement.getUpdateSets();
        MybatisConfiguration configuration = super.getMybatisConfiguration();
        Map<String, Object> parameterMap = mpbs.additionalParameters();
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        List<ParameterMapping> parameterMappings = mpbs.parameterMappings();
        Object entity = obtainEntity(tableInfo, false, parameterMap);
        // New SET placeholders go after the existing SET parameters but before WHERE parameters.
        // For SET a=?, b=? WHERE id=? the start index is 2, so the fill mapping is inserted ahead
        // of id's.
        AtomicInteger paramIndex = new AtomicInteger(findUpdatedSetsSize(updateSets));
        for (String fillField : fillFields) {
            TableFieldInfo fillFieldInfo = fieldInfoMap.get(fillField);
            if (fillFieldInfo == null) continue;
            // The column counts as already set if it appears in any UpdateSet, compared without
            // regard to case and only for the same table.
            boolean exists = updateSets.stream()
                .anyMatch(t -> t.getColumns().stream()
                    .anyMatch(column -> column.getColumnName().equalsIgnoreCase(fillFieldInfo.getColumn())
                        && isSameTable(column.getTable(), table)));
            if (exists) continue;
            // Added at the end of the SET list, which matches the index counted from the existing
            // SET expressions.
            updateSets.add(new UpdateSet(new Column(fillFieldInfo.getColumn()), new RawStringExpression("?")));
            Object value = tableInfo.getPropertyValue(entity, fillField);
            addParam(fillFieldInfo, value, configuration, parameterMap, paramIndex, parameterMappings);
        }
        mpbs.sql(statement.toString());
        mpbs.parameterMappings(parameterMappings);
    }

    /**
     * Adds one ? to each value row. A RowConstructor gets it appended. A Parenthesis holding one
     * value is turned into a two-item RowConstructor. Otherwise the plain list gets one ? after
     * its last element, and len stays fixed so the new element is not visited. An empty list just
     * receives the ?.
     */
    private void addInsertValue(Insert insert) {
        if (insert.getItemsList() != null) {
            ItemsList itemsList = insert.getItemsList();
            Expression exp = new RawStringExpression("?");
            // 多行值列表不做处理
            if (!(itemsList instanceof MultiExpressionList)) {
                List<Expression> expressions = ((ExpressionList) itemsList).getExpressions();
                if (CollectionUtils.isNotEmpty(expressions)) {
                    int len = expressions.size();
                    Expression expression;
                    for (int i = 0; i < len; i++) {
                        expression = expressions.get(i);
                        if (expression instanceof RowConstructor) {
                            ((RowConstructor) expression).getExprList().getExpressions().add(exp);
                        } else if (expression instanceof Parenthesis) {
                            RowConstructor rowConstructor = new RowConstructor();
                            rowConstructor.withExprList(new ExpressionList(((Parenthesis) expression).getExpression(), exp));
                            expressions.set(i, rowConstructor);
                        } else if (len - 1 == i) {
                            expressions.add(exp);
                        }
                    }
                } else {
                    expressions.add(exp);
                }
            }
            return;
        }
        // Reached when the insert has no value list at all.
        throw ExceptionUtils.mpe("Failed to process multiple-table update, " + "please exclude the tableName or statementId");
    }

    /**
     * Counts SET expressions whose text contains a ?; each such expression adds one, however many
     * ? it holds. An empty or null list gives 0.
     */
    private int findUpdatedSetsSize(ArrayList<UpdateSet> updateSets) {
        int index = 0;
        if (CollUtil.isEmpty(updateSets)) return 0;
        for (UpdateSet upd : updateSets) {
            for (Expression expression : upd.getExpressions()) {
                // 判断是否有表达式中存在有占位情况
                if (expression.toString().contains("?")) {
                    index++;
                }
            }
        }
        return index;
    }

    /**
     * An entity passed in by the caller is used as it is. Otherwise a new instance is marked as
     * created or modified, so the fill values come from CustomAuditUtil.
     */
    private Object obtainEntity(TableInfo tableInfo, boolean insert, Map<String, Object> parameterMap) {
        Object entity = findExistsEntity(tableInfo.getEntityType(), parameterMap);
        if (entity != null) {
            return entity;
        }
        entity = tableInfo.newInstance();
        if (insert) {
            CustomAuditUtil.markCreated(entity);
        } else {
            CustomAuditUtil.markModified(entity);

        }
        return entity;
    }

    /**
     * Looks for the mapper argument under _parameter. It is accepted when it is the entity type or
     * a subtype, or when it is a Map holding such an entity under et.
     */
    private Object findExistsEntity(Class<?> entityClass, Map<String, Object> parameterMap) {
        if (parameterMap == null) return null;
        Object objectKey = parameterMap.get("_parameter");
        if (objectKey == null) return null;
        if (entityClass.isAssignableFrom(objectKey.getClass())) {
            return objectKey;
        }
        if (objectKey instanceof Map) {
            Object entity = ((Map) objectKey).get("et");
            if (entity != null && entityClass.isAssignableFrom(entity.getClass())) {
                return entity;
            }
        }
        return null;
    }

    private void addParam(TableFieldInfo fieldInfo, Object value, MybatisConfiguration configuration,
                          Map<String, Object> parameterMap, AtomicInteger paramIndex,
                          List<ParameterMapping> parameterMappings) {
        // Names look like __cloudtAudit_3_createTime. The index and property together keep each
        // fill parameter distinct within the statement.
        String prefix = "__cloudtAudit_";
        // getAndIncrement moves the shared counter on, so the next fill field of a single-row
        // statement takes the following slot. In the multi-row case a fresh counter is passed each
        // time, so this increment is discarded.
        int index = paramIndex.getAndIncrement();
        String name = prefix + index + "_" + fieldInfo.getProperty();
        // Inserting at the index shifts later mappings right, keeping mapping order equal to the
        // order of ? in the rewritten SQL.
        parameterMappings.add(index, new ParameterMapping.Builder(configuration, name, fieldInfo.getPropertyType()).build());
        parameterMap.put(name, value);
    }
}
