/*
 * Parses SQL with JSqlParser and keeps results in two bounded, time-expiring Caffeine caches keyed
 * by the exact SQL string, one for single statements and one for multi-statement scripts. The
 * WHERE check parses through the single-statement cache, takes the WHERE expression of a plain
 * SELECT, UPDATE or DELETE, and walks it with a visitor that tests each column against the
 * caller's predicate. Cached objects are returned as shared instances, so changing a returned
 * statement changes what later callers with the same SQL receive.
 */
package com.dradanex.boot.data.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * JsqlParserUtil
 *
 *  SQL 解析工具类
 *
 */
public class JsqlParserUtil {
	
	// 单语句缓存（线程安全）
    private static final Cache<String, Statement> singleStatementCache = Caffeine.newBuilder()
			.maximumSize(1000)                // 最多缓存 1000 条
			.expireAfterWrite(Duration.ofMinutes(10)) // 10 分钟过期
			.build();
    
    // 多语句缓存
    private static final Cache<String, Statements> multiStatementCache = Caffeine.newBuilder()
			.maximumSize(500)
			.expireAfterWrite(Duration.ofMinutes(10))
			.build();
    

	public static Statement parse(@NotBlank String sql) throws JSQLParserException {
        // Lookup and put are separate calls, so two threads missing at once may both parse, and
        // the later put replaces the earlier entry.
        Statement statement = singleStatementCache.getIfPresent(sql);
		if (statement == null) {
			// A parse failure throws before the put, so bad SQL is never cached and is parsed
			// again on every call.
			statement = CCJSqlParserUtil.parse(sql);
			singleStatementCache.put(sql, statement);
		}
		return statement;
    }
    
    public static Statements parseStatements(@NotBlank String sql) throws JSQLParserException {
        Statements statements = multiStatementCache.getIfPresent(sql);
    	if (statements == null) {
            // Keyed on the whole script text, so scripts that differ only in whitespace are cached
            // separately.
            statements = CCJSqlParserUtil.parseStatements(sql);
            multiStatementCache.put(sql, statements);
		}
        return statements;
    }
    
    /**
     * 判断sql语句中where条件中是否包含某个列
     * @param sql sql语句
     * @param columnPredicate 列判断
     * @return 是否包含
     */
    public static boolean existsColumnOfWhere(@NotBlank String sql, @NotNull Predicate<Column> columnPredicate) throws JSQLParserException {
    	var statement = parse(sql);
		return existsColumnOfWhere(statement, columnPredicate);
	}
    
    /**
     * 判断sql语句中where条件中是否包含某个列
     * @param statement 解析后的sql语句
     * @param columnPredicate 列判断
     * @return 是否包含
     */
    public static boolean existsColumnOfWhere(@NotNull Statement statement, @NotBlank Predicate<Column> columnPredicate) {
		Expression where = null;
		// A SELECT whose body is not a PlainSelect, such as a UNION, leaves where null, as does
		// any other statement type, so the result is false.
		if (statement instanceof Select && ((Select) statement).getSelectBody() instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) ((Select) statement).getSelectBody();
			where = plainSelect.getWhere();
		} else if (statement instanceof Update) {
			where = ((Update) statement).getWhere();
		} else if (statement instanceof Delete) {
			where = ((Delete) statement).getWhere();
		}
		return existsColumn(where, columnPredicate);
	}

	private static boolean existsColumn(Expression expression, Predicate<Column> columnPredicate) {
		if (expression == null) {
			return false;
		}
		// The anonymous visitor cannot assign a local variable, so the flag is held in a mutable
		// holder.
		AtomicBoolean found = new AtomicBoolean(false);
		expression.accept(new ExpressionDeParser() {
			@Override
			public void visit(Column columnExpression) {
				// Every column in the tree is visited; for "a = 1 AND b > 2" both a and b are
				// tested, and walking continues after a match.
				if(columnPredicate.test(columnExpression)) {
					found.set(true);
				}
			}
		});
		return found.get();
	}
}
