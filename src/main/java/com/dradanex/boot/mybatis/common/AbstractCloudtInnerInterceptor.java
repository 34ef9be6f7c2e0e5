/*
 * Base class for MyBatis-Plus inner interceptors that records which concrete interceptors have
 * already handled a statement, so that other interceptors can check this with hasExecuted. The
 * query hooks, beforePrepare and beforeGetBoundSql add the runtime class name to a list kept in
 * the BoundSql's additional parameters, so the record stays with that one bound statement. The
 * update hooks only defer to the interface defaults and add nothing. Subclasses also get helpers
 * to parse SQL with JSqlParser, compare tables, read MyBatis-Plus table metadata, and fetch the
 * configuration beans from the Spring context on demand.
 */
package com.dradanex.boot.mybatis.common;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.parser.JsqlParserGlobal;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mybatis.config.CloudtMybatisProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;

/**
 * 抽象自定义拦截器
 */
public abstract class AbstractCloudtInnerInterceptor implements InnerInterceptor {

    /**
     * Only parseSql uses this logger, to report a statement id and its SQL when parsing fails.
     */
    private static final Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(AbstractCloudtInnerInterceptor.class);

    /**
     * Key under which the list of interceptor class names is stored in BoundSql additional
     * parameters. All subclasses share it, so one list holds every interceptor that ran on the
     * same BoundSql.
     */
    private static final String CLOUDT_INTERCEPTOR_EXECUTED = "__cloudt_interceptor_executed";
    /**
     * 配置信息
     */
    private CloudtMybatisProperties props;

    /**
     * A null parameter object is replaced with an empty HashMap (initial capacity 64) before
     * marking. BoundSql has no setter for parameterObject, so the field is written through
     * MetaObject; later steps then find a Map instead of null.
     */
    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        BoundSql boundSql = sh.getBoundSql();
        // parameterObject为空时设置为空Map
        if (boundSql.getParameterObject() == null) {
            MetaObject metaBoundSql = SystemMetaObject.forObject(boundSql);
            metaBoundSql.setValue("parameterObject", new HashMap<>(64));
        }
        markExecuted(boundSql);
    }

    /**
     * Records this interceptor and then returns the interface default's answer, so marking never
     * stops the query.
     */
    @Override
    public boolean willDoQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        markExecuted(boundSql);
        return InnerInterceptor.super.willDoQuery(executor, ms, parameter, rowBounds, resultHandler, boundSql);
    }

    /**
     * Unlike the query hooks, this hook adds nothing to the executed list; it only defers to the
     * default.
     */
    @Override
    public boolean willDoUpdate(Executor executor, MappedStatement ms, Object parameter) throws SQLException {
        return InnerInterceptor.super.willDoUpdate(executor, ms, parameter);
    }

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        markExecuted(boundSql);
        InnerInterceptor.super.beforeQuery(executor, ms, parameter, rowBounds, resultHandler, boundSql);
    }

    @Override
    public void beforeUpdate(Executor executor, MappedStatement ms, Object parameter) throws SQLException {
        InnerInterceptor.super.beforeUpdate(executor, ms, parameter);
    }

    /**
     * The class name is recorded against the handler's BoundSql. If several hooks run on the same
     * BoundSql, the name appears more than once in the list, which does not change what
     * hasExecuted returns.
     */
    @Override
    public void beforeGetBoundSql(StatementHandler sh) {
        markExecuted(sh.getBoundSql());
        InnerInterceptor.super.beforeGetBoundSql(sh);
    }

    /**
     * 解析sql
     * @param ms    ms
     * @param sql   sql
     * @return  Statement
     */
    protected Statement parseSql(@NotNull MappedStatement ms, @NotNull String sql) {
        // The checked JSQLParserException is logged with the statement id and SQL, then rethrown
        // as a RuntimeException, so callers need no try block.
        try {
            return JsqlParserGlobal.parse(sql);
        } catch (JSQLParserException e) {
            logger.error("解析SQL异常：{}, {}", ms.getId(), sql, e);
            throw new RuntimeException("解析SQL异常", e);
        }
    }

    /**
     * 判断是否为相同的表
     * @param one   one
     * @param two   two
     * @return  boolean
     */
    protected boolean isSameTable(@NotNull Table one, @NotNull Table two) {
        if (one == null || two == null) {
            return true;
        }
        // Table names are compared ignoring case. Aliases matter only when both tables carry one:
        // "user u" against "USER" gives true, while "user a" against "user b" gives false.
        if (!one.getName().equalsIgnoreCase(two.getName())) {
            return false;
        }
        if (one.getAlias() == null || two.getAlias() == null) {
            return true;
        }
        return one.getAlias().equals(two.getAlias());
    }

    /**
     * 根据表名获取表信息
     * @param tableName    tableName
     * @return  表信息，可以为null
     */
    protected TableInfo getTableInfo(@NotBlank String tableName) {
        // Looks the table up by table name and may return null when no entity is mapped to it.
        return TableInfoHelper.getTableInfo(tableName);
    }

    /**
     * 根据实体类获取表信息
     * @param entityClass   实体类
     * @return  表信息
     */
    protected TableInfo getTableInfo(@NotNull Class<?> entityClass) {
        return TableInfoHelper.getTableInfo(entityClass);
    }

    /**
     * 判断表中是否存在某字段
     * @param tableName     tableName
     * @param columnName    columnName
     * @return  boolean
     */
    protected boolean existsColumn(@NotBlank String tableName, @NotBlank String columnName) {
        // Gives false when the table has no metadata or no mapped fields. Otherwise the column
        // names are compared ignoring case, so "CREATE_TIME" matches a field mapped to
        // "create_time".
        TableInfo tableInfo = TableInfoHelper.getTableInfo(tableName);
        if (tableInfo == null) {
            return false;
        }
        if (CollUtil.isEmpty(tableInfo.getFieldList())) {
            return false;
        }
        for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
            if (fieldInfo.getColumn().equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null; an unknown table or a table without fields yields an empty list.
     */
    protected List<TableFieldInfo> getFieldInfos(@NotBlank String tableName) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(tableName);
        if (tableInfo == null) {
            return Collections.emptyList();
        }
        if (CollUtil.isEmpty(tableInfo.getFieldList())) {
            return Collections.emptyList();
        }
        return tableInfo.getFieldList();
    }

    /**
     * 标记已经执行拦截器
     * @param boundSql  boundSql
     */
    private void markExecuted(BoundSql boundSql) {
        // The list is created on first use. The runtime class name is appended, so each concrete
        // subclass is recorded under its own name, not under this base class.
        List<String> executedInterceptor = (List<String>) boundSql.getAdditionalParameters()
                .computeIfAbsent(CLOUDT_INTERCEPTOR_EXECUTED, k -> new ArrayList<>());
        executedInterceptor.add(this.getClass().getName());
    }

    /**
     * 判断拦截器是否已经执行
     * @param boundSql  boundSql
     * @param clazz     拦截器
     * @return  true：表示已经执行
     */
    protected boolean hasExecuted(BoundSql boundSql, Class<? extends AbstractCloudtInnerInterceptor> clazz) {
        // Compares exact class names, so a subclass of clazz does not count as clazz having run. A
        // null clazz gives false. Even a check stores an empty list under the key when none exists
        // yet.
        List<String> executedInterceptor = (List<String>) boundSql.getAdditionalParameters()
                .computeIfAbsent(CLOUDT_INTERCEPTOR_EXECUTED, k -> new ArrayList<>());
        return clazz != null && executedInterceptor.contains(clazz.getName());
    }

    /**
     * 判断拦截器是否已经执行
     * @param sh        sh
     * @param clazz     拦截器
     * @return  true：表示已经执行
     */
    protected boolean hasExecuted(StatementHandler sh, Class<? extends AbstractCloudtInnerInterceptor> clazz) {
        // Checks the same BoundSql that the hooks above marked through the handler.
        return hasExecuted(sh.getBoundSql(), clazz);
    }

    /**
     * 获取配置信息
     * @return  配置信息
     */
    protected CloudtMybatisProperties getProps() {
        // The bean is looked up from the Spring context on first call and kept in the field, so
        // the context must be ready before the first call.
        if (props == null) {
            this.props = SpringContextHolder.getBean(CloudtMybatisProperties.class);
        }
        return props;
    }

    /**
     * Looked up again on every call. The cast requires the SqlSessionFactory's configuration to be
     * a MyBatis-Plus MybatisConfiguration; any other kind throws ClassCastException.
     */
    protected MybatisConfiguration getMybatisConfiguration() {
        return (MybatisConfiguration) SpringContextHolder.getBean(SqlSessionFactory.class).getConfiguration();
    }
}
