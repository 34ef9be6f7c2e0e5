/*
 * Rewrites BeanSearcher list queries so that every row they return is limited to one tenant, by
 * editing the parsed SQL tree with JSqlParser. intercept skips entities whose BeanSearcherTenant
 * annotation disables tenancy. Otherwise it passes the list SQL to tenantIdSqlParserWhereSql,
 * which works out the tenant id from the current user. addTenantCondition then adds
 * "tenant_id=<id>" to the main table's WHERE and to each joined table, using
 * addJoinTenantCondition and andTenantCondition. Plain selects and set operations such as UNION
 * are supported, and any other shape aborts the query with an exception.
 */
package com.dradanex.cloudt.core.dpr.sqlinterceptor;

import cn.zhxu.bs.SearchSql;
import cn.zhxu.bs.SqlInterceptor;
import cn.zhxu.bs.param.FetchType;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.core.config.beansearcher.BeanSearcherTenant;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DataAuthSqlInterceptor implements SqlInterceptor {

	private final static Logger log = LoggerFactory.getLogger(DataAuthSqlInterceptor.class);
	/**
	 * Decides whether tenancy is enabled, which in turn decides whether a logged-in user with a
	 * tenant id is required.
	 */
	@Autowired
	private TenantClientProvider tenantClientProvider;
	/**
	 * The column name written, unquoted and optionally alias-qualified, into every added
	 * condition.
	 */
	private static final String TENANT_ID_FIELD = "tenant_id";


	@Override
	public <T> SearchSql<T> intercept(SearchSql<T> searchSql, Map<String, Object> paraMap, FetchType fetchType) {
		// Only the list SQL is rewritten here, and only when a list is being fetched.
		if (searchSql.isShouldQueryList()) {
			Class<T> beanClass = searchSql.getBeanMeta().getBeanClass();
			BeanSearcherTenant annotation = beanClass.getDeclaredAnnotation(BeanSearcherTenant.class);
			// Entities without the annotation, or with enableTenant true, are always isolated.
			if (annotation != null && !annotation.enableTenant()) {
				log.debug("SearchSql拦截器 不执行租户隔离：" + beanClass.getName());
				return searchSql;
			}

			String listSql = searchSql.getListSqlString();
			log.debug("SearchSql拦截器 SQL：" + listSql);

			log.debug("SearchSql拦截器 paraMap：" + paraMap.size());

			try {
				searchSql.setListSqlString(tenantIdSqlParserWhereSql(listSql));
			} catch (Exception e) {
				log.error("SearchSql租户拦截器异常失败:" + e.getMessage());
				// Any failure, including a BusinessException from parsing checks, is rethrown as a
				// RuntimeException, so the query never runs without the tenant filter.
				throw new RuntimeException("SearchSql租户拦截器异常：" + e);

			}
		}
		return searchSql;
	}

	/**
	 * 动态SQL参数
	 */
	private String tenantIdSqlParserWhereSql(String listSql) throws JSQLParserException {
		GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
		// When tenancy is disabled, the condition still gets added, as "tenant_id=-1".
		Long tenantId = -1l;
		if (tenantClientProvider.enabledTenant()) {
			if (userInfo != null && userInfo.getTenantId() != null) {
				tenantId = userInfo.getTenantId();
			} else {
				throw new BusinessException("BS租户权限判断异常：userInfo 或 userInfo.getTenantId为空");
			}
		}
		// For tenant 42 this is "tenant_id=42". The value is a Long, so nothing from the request
		// text enters the SQL here.
		String fieldSql = TENANT_ID_FIELD + "=" + tenantId;
		Statement parse = CCJSqlParserUtil.parse(listSql);
		// Anything that is not a SELECT fails this cast, and intercept turns that failure into its
		// runtime exception.
		Select select = (Select) parse;
		SelectBody selectBody = select.getSelectBody();
		if (selectBody instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) selectBody;
			addTenantCondition(plainSelect, fieldSql);

			List<Join> joins = plainSelect.getJoins();

			String sqlWhere = plainSelect.toString();
			System.out.println(sqlWhere);
			return sqlWhere;

		} else if (selectBody instanceof SetOperationList) {
			// Each branch of a UNION-style query is filtered on its own. One branch that is not a
			// plain select aborts the whole query.
			for (SelectBody body : ((SetOperationList) selectBody).getSelects()) {
				if (!(body instanceof PlainSelect)) {
					log.error("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型 " + body);
					throw new BusinessException("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型");
				}
				addTenantCondition((PlainSelect) body, fieldSql);
			}
			return select.toString();

		} else if (selectBody instanceof WithItem) {
			log.error("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型 WithItem " + selectBody);
			throw new BusinessException("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型 WithItem");

		} else {
			log.error("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型 WithItem" + selectBody);
			throw new BusinessException("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型");

		}

	}

	/**
	 * 为单个查询添加租户条件
	 */
	private static void addTenantCondition(PlainSelect plainSelect, String fieldSql) throws JSQLParserException {
		FromItem fromItem = plainSelect.getFromItem();
		// A FROM table with alias "t" gets "t.tenant_id=42", and one without an alias gets the
		// unqualified column. Joins are only visited in this branch.
		if (fromItem instanceof Table) {
			Table table = (Table) fromItem;
			String tableName = table.getName();
			if (fromItem.getAlias() != null) {
				String fieldAlias = "." + fieldSql;
				String fieldWhere = fromItem.getAlias().getName() + fieldAlias;
				plainSelect.setWhere(andTenantCondition(plainSelect.getWhere(), CCJSqlParserUtil.parseCondExpression(fieldWhere)));
			} else {
				plainSelect.setWhere(andTenantCondition(plainSelect.getWhere(), CCJSqlParserUtil.parseCondExpression(fieldSql)));
			}
			if (plainSelect.getJoins() != null) {
				for (Join join : plainSelect.getJoins()) {
					addJoinTenantCondition(join, plainSelect, fieldSql);
				}
			}
		} else if (fromItem instanceof SubSelect && ((SubSelect) fromItem).getSelectBody() instanceof PlainSelect) {
			addTenantCondition((PlainSelect) ((SubSelect) fromItem).getSelectBody(), fieldSql);
		} else {
			log.error("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型 " + fromItem);
			throw new BusinessException("BeanSearcher租户id隔离异常：无法找到对应的JSqlParser类型");
		}
	}

	/**
	 * 为关联表添加租户条件：有 ON 条件时加入 ON，否则加入 WHERE
	 */
	private static void addJoinTenantCondition(Join join, PlainSelect plainSelect, String fieldSql) throws JSQLParserException {
		// Joins to subqueries or other non-table items are left without a tenant condition.
		if (!(join.getRightItem() instanceof Table)) {
			return;
		}
		Table table = (Table) join.getRightItem();
		// "JOIN dept d" gives "d.tenant_id=42", and "JOIN dept" gives "dept.tenant_id=42".
		Expression condition = CCJSqlParserUtil.parseCondExpression((table.getAlias() != null ? table.getAlias().getName() : table.getName()) + "." + fieldSql);
		if (!join.getOnExpressions().isEmpty()) {
			// The ON list is replaced by one expression, getOnExpression() ANDed with the tenant
			// condition, so the filter applies inside outer joins rather than removing unmatched
			// rows.
			join.setOnExpressions(Collections.singletonList(andTenantCondition(join.getOnExpression(), condition)));
		} else {
			// Joins without ON, such as comma joins, are filtered in the WHERE clause instead.
			plainSelect.setWhere(andTenantCondition(plainSelect.getWhere(), condition));
		}
	}

	/**
	 * 将租户条件与原有条件以 AND 连接；原条件为空时直接使用租户条件，否则加括号以保持优先级
	 */
	private static Expression andTenantCondition(Expression where, Expression condition) {
		if (where == null) {
			return condition;
		}
		// The brackets keep an OR in the original condition from escaping the filter. "a=1 OR b=2"
		// becomes "(a=1 OR b=2) AND t.tenant_id=42".
		return new AndExpression(new Parenthesis(where), condition);
	}
}
