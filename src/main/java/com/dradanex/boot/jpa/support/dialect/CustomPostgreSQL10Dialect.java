/*
 * Extends the PostgreSQL 10 dialect with a JSON_EXTRACT_TEXT function rendered as the ->>
 * operator. It also maps large objects to plain types: CLOB becomes text and BLOB becomes bytea,
 * both in generated column definitions and in how values are bound and read.
 */
package com.dradanex.boot.jpa.support.dialect;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.descriptor.sql.LongVarbinaryTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * 自定义 Dialect
 * <p>
 * 本定义的目的为个性化扩展框架设计，包括但不限于
 * <p>
 * 1. 自定义SQL函数
 * <p>
 * 2. 自定义某些字段类型映射，如2005字段几种化处理为text类型
 *
 * @see PostgreSQL10Dialect
 * @see org.hibernate.dialect.Dialect#Dialect(DatabaseMetaData)
 * @see org.hibernate.dialect.Dialect#doGetDialect(DatabaseMetaData)
 */
public class CustomPostgreSQL10Dialect extends PostgreSQL10Dialect{
    public CustomPostgreSQL10Dialect() {
        super();
        // json ->>
        registerFunction("JSON_EXTRACT_TEXT", new SQLFunctionTemplate(StandardBasicTypes.STRING, "?1 ->> ?2"));
        // These calls replace the base dialect's column names for the two codes, so generated
        // schemas use text and bytea.
        registerColumnType(Types.CLOB, "text");
        registerColumnType(Types.BLOB, "bytea");
    }

    /**
     * 重映射某字段类型，使其使用Postgresql更高效类型
     *
     * @param sqlTypeDescriptor 原SQL字段描述符类
     * @return 新SQL字段描述符类
     * @see Dialect#remapSqlTypeDescriptor(SqlTypeDescriptor)
     */
    @Override
    public SqlTypeDescriptor remapSqlTypeDescriptor(SqlTypeDescriptor sqlTypeDescriptor) {
        // BLOB and CLOB values go to the long varbinary and long varchar descriptors, which handle
        // them as byte arrays and strings to match the bytea and text columns registered in the
        // constructor. Every other SQL type keeps the parent's mapping.
        switch (sqlTypeDescriptor.getSqlType()) {
            case Types.BLOB:
                return LongVarbinaryTypeDescriptor.INSTANCE;
            case Types.CLOB:
                return LongVarcharTypeDescriptor.INSTANCE;
            default:
                return super.remapSqlTypeDescriptor(sqlTypeDescriptor);
        }
    }
}
