/*
 * Extends the MySQL 5.7 dialect so queries can call JSON_EXTRACT and JSON_UNQUOTE by name. The
 * constructor registers each as a string-typed template that places its arguments directly into
 * the generated SQL.
 */
package com.dradanex.boot.jpa.support.dialect;

import org.hibernate.dialect.MySQL57Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * 自定义 Dialect
 * <p>
 * 本定义的目的为额外添加SQL函数
 *
 * @see MySQL57Dialect
 * @see org.hibernate.dialect.Dialect#Dialect(DatabaseMetaData)
 * @see org.hibernate.dialect.Dialect#doGetDialect(DatabaseMetaData)
 */
public class CustomMySQL5Dialect extends MySQL57Dialect {
    public CustomMySQL5Dialect(){
        // The functions are registered after super(), so they are added on top of the base
        // dialect's own functions.
        super();
        // json_extract
        registerFunction("JSON_EXTRACT", new SQLFunctionTemplate(StandardBasicTypes.STRING, "JSON_EXTRACT(?1, ?2)"));
        // json_unquote
        registerFunction("JSON_UNQUOTE", new SQLFunctionTemplate(StandardBasicTypes.STRING, "JSON_UNQUOTE(?1)"));
    }
}
