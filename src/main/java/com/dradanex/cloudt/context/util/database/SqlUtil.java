package com.dradanex.cloudt.context.util.database;

import org.springframework.orm.jpa.vendor.Database;

/**
 * 按数据库类型生成SQL
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /**
     * 切换schema的SQL
     *
     * @param database 数据库类型
     * @param schema   schema
     * @return SQL
     */
    public static String generateSwitchSchemaSql(Database database, String schema) {
        switch (database) {
            case POSTGRESQL:
                return "set search_path to " + schema;
            case ORACLE:
                return "alter session set current_schema = " + schema;
            case SQL_SERVER:
                return "use " + schema;
            default:
                return "use " + schema;
        }
    }

    /**
     * 删除schema的SQL
     *
     * @param database 数据库类型
     * @param schema   schema
     * @return SQL
     */
    public static String generateDropSchemaSql(Database database, String schema) {
        switch (database) {
            case POSTGRESQL:
                return "drop schema if exists " + schema + " cascade";
            case ORACLE:
                return "drop user " + schema + " cascade";
            default:
                return "drop database if exists " + schema;
        }
    }
}
