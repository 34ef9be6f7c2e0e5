/*
 * Extends the generic PostgreSQL dialect so queries can call JSON_EXTRACT_TEXT, which renders as
 * ?1 ->> ?2 and is typed as a string.
 */
package com.dradanex.boot.jpa.support.dialect;

import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * 自定义 Dialect
 *
 * @see org.hibernate.dialect.Dialect#Dialect(DatabaseMetaData)
 * @see org.hibernate.dialect.Dialect#doGetDialect(DatabaseMetaData)
 */
public class CustomPostgreSQLDialect extends PostgreSQLDialect{
    /**
     * The function is registered after super(), so it adds to the parent's function set rather
     * than being overwritten by it.
     */
    public CustomPostgreSQLDialect(){
        super();
        // json ->>
        registerFunction("JSON_EXTRACT_TEXT", new SQLFunctionTemplate(StandardBasicTypes.STRING, "?1 ->> ?2"));
    }
}
