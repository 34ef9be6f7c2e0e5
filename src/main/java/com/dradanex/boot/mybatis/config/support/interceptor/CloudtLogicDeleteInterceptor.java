/*
 * Adds a delete_flag = 0 condition to SELECT, UPDATE and DELETE statements on tables that have
 * that column. SELECTs are rewritten in beforeQuery against the BoundSql. UPDATEs and DELETEs are
 * rewritten in beforePrepare through the statement handler's bound SQL, guarded so the work runs
 * once per handler. Each path parses the SQL, checks that the column exists on the target table
 * and skips statements whose WHERE already references delete_flag for that table. Otherwise it
 * ANDs the condition onto the parenthesized existing WHERE and writes the new SQL back.
 */
package com.dradanex.boot.mybatis.config.support.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.util.JsqlParserUtil;
import com.dradanex.boot.mybatis.common.AbstractCloudtInnerInterceptor;

import java.sql.Connection;
import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;

/**
 * 逻辑删除内部拦截器<br>
 * 针对select/update/delete自动增加过滤
 */
public class CloudtLogicDeleteInterceptor extends AbstractCloudtInnerInterceptor {

    private final static Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(CloudtLogicDeleteInterceptor.class);

    /**
     * Used both for the column-existence check and in the generated condition; the WHERE check
     * compares it ignoring case.
     */
    private final static String DELETE_COLUMN_NAME = "delete_flag";


    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter,
                            RowBounds rowBounds, ResultHandler resultHandler,
                            BoundSql boundSql) throws SQLException {
        // The parsed statement is cast to Select because the command type is SELECT.
        if (ms.getSqlCommandType() == SqlCommandType.SELECT) {
            dealForQuery((Select) parseSql(ms, boundSql.getSql()), boundSql);
        }
    }

    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        // hasExecuted skips a handler this interceptor has already processed, so the condition is
        // not appended twice.
        if( super.hasExecuted(sh, CloudtLogicDeleteInterceptor.class)) {
            // 已处理，本次无需处理
            return;
        }
        super.beforePrepare(sh, connection, transactionTimeout);

        final PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
        final MappedStatement ms = mpSh.mappedStatement();

        if (ms.getSqlCommandType() == SqlCommandType.UPDATE) {
            final PluginUtils.MPBoundSql mpBs = mpSh.mPBoundSql();
            dealForUpdate((Update) parseSql(ms, mpBs.sql()), mpBs);
        } else if (ms.getSqlCommandType() == SqlCommandType.DELETE) {
            final PluginUtils.MPBoundSql mpBs = mpSh.mPBoundSql();
            dealForDelete((Delete) parseSql(ms, mpSh.mPBoundSql().sql()), mpBs);
        }
    }

    private void dealForQuery(Select statement, BoundSql boundSql) {
        /** 处理顺序
         * 1. 检测是否有deleted字段
         * 2. 如果有，检测是否用于deleted过滤，如果有，不再处理
         * 3. 为select增加 deleted=0 条件
         */
        if (!(statement.getSelectBody() instanceof PlainSelect)
                || !(((PlainSelect) statement.getSelectBody()).getFromItem() instanceof Table)) {
            // Only a plain select with a table in FROM is handled, and only that table is
            // filtered; joined tables get no delete_flag condition.
            return;
        }
        final PlainSelect selectBody = (PlainSelect) statement.getSelectBody();
        final Table table = (Table) selectBody.getFromItem();

        // 检测是否有deleted字段
        if (!super.existsColumn(table.getName(), DELETE_COLUMN_NAME)) {
            return;
        }

        // 检测是否用于deleted过滤，如果有，不再处理
        final boolean existsDeleted = existsDeletedCause(statement, table);
        // An explicit delete_flag condition in the WHERE, e.g. one that reads deleted rows, turns
        // off the automatic filter.
        if (existsDeleted) {
            return;
        }

        // 将 delete_flag=0 作为过滤条件
        final Expression expression = generateUnDeletedExpression(table);
        // Parenthesizing the existing WHERE keeps its OR terms from bypassing the filter: a OR b
        // becomes (a OR b) AND delete_flag = 0.
        selectBody.setWhere(selectBody.getWhere() == null ? expression : new AndExpression(new Parenthesis(selectBody.getWhere()), expression));

        final PluginUtils.MPBoundSql mpbs = PluginUtils.mpBoundSql(boundSql);

        mpbs.sql(selectBody.toString());

    }

    private void dealForUpdate(Update statement, PluginUtils.MPBoundSql mpbs) {
        /** 处理顺序
         * 1. 检测是否有deleted字段
         * 2. 如果有，检测是否用于deleted过滤，如果有，不再处理
         * 3. 为update增加 deleted=0 条件
         */

        // 检测是否有deleted字段
        final Table table = statement.getTable();

        // Tables without the column are left as is; for the rest, the rewritten update touches
        // only rows whose flag is 0.
        if (!super.existsColumn(table.getName(), DELETE_COLUMN_NAME)) {
            return;
        }

        // 检测是否用于deleted过滤，如果有，不再处理
        final boolean existsDeleted = existsDeletedCause(statement, table);
        if (existsDeleted) {
            return;
        }

        // 将 delete_flag=0 作为过滤条件
        final Expression expression = generateUnDeletedExpression(table);
        // Same combination as for queries: the existing WHERE is parenthesized, then AND-ed with
        // the flag condition.
        statement.setWhere(statement.getWhere() == null ? expression : new AndExpression(new Parenthesis(statement.getWhere()), expression));

        mpbs.sql(statement.toString());

    }

    private void dealForDelete(Delete statement, PluginUtils.MPBoundSql mpbs) {
        /** 处理顺序
         * 1. 检测是否有deleted字段
         * 2. 如果有，检测是否用于deleted过滤，如果有，不再处理
         * 3. 为delete增加 deleted=0 条件
         */

        // 检测是否有deleted字段
        final Table table = statement.getTable();

        if (!super.existsColumn(table.getName(), DELETE_COLUMN_NAME)) {
            return;
        }

        // 检测是否用于deleted过滤，如果有，不再处理
        final boolean existsDeleted = existsDeletedCause(statement, table);
        if (existsDeleted) {
            return;
        }

        // 将 delete_flag=0 作为过滤条件
        final Expression expression = generateUnDeletedExpression(table);
        // With this condition, a DELETE leaves rows already flagged as deleted in place.
        statement.setWhere(statement.getWhere() == null ? expression : new AndExpression(new Parenthesis(statement.getWhere()), expression));

        mpbs.sql(statement.toString());
    }

    /**
     * delete_flag = 0
     */
    private Expression generateUnDeletedExpression(Table table) {
        // The column is tied to the target table, so the condition refers to that table rather
        // than to a joined one.
        return new EqualsTo(new Column(table, DELETE_COLUMN_NAME), new LongValue(0L));
    }

    /**
     * 检测表达式中是否存在删除标记
     */
    private boolean existsDeletedCause(Statement statement, Table table) {
        return JsqlParserUtil.existsColumnOfWhere(statement, column -> {
            // Columns qualified with another table are ignored; unqualified columns count, so a
            // bare delete_flag anywhere in the WHERE also turns off the filter.
            if (column.getTable() != null && !super.isSameTable(table, column.getTable())) {
                // 不同表的数据，排除
                return false;
            }

            final String columnName = column.getName(false);
            return DELETE_COLUMN_NAME.equalsIgnoreCase(columnName);
        });
    }
}
