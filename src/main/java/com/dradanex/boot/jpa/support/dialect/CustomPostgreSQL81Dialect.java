/*
 * Extends the PostgreSQL 8.1 dialect so queries can call JSON_EXTRACT_TEXT. The constructor
 * registers it as a string-typed template that renders as ?1 ->> ?2.
 */
package com.dradanex.boot.jpa.support.dialect;

import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * 自定义 Dialect
 *
 * @see org.hibernate.dialect.Dialect#Dialect(DatabaseMetaData)
 * @see org.hibernate.dialect.Dialect#doGetDialect(DatabaseMetaData)
 */
public class CustomPostgreSQL81Dialect extends PostgreSQL81Dialect {

    /**
     * For example, JSON_EXTRACT_TEXT(e.data, 'name') renders as the mapped column followed by ->>
     * 'name'.
     */
    public CustomPostgreSQL81Dialect(){
        super();
        // json ->>
        registerFunction("JSON_EXTRACT_TEXT", new SQLFunctionTemplate(StandardBasicTypes.STRING, "?1 ->> ?2"));
    }
}
