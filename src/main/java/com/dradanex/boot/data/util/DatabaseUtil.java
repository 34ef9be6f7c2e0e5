/*
 * Picks the Spring ORM Database constant for a DataSource by opening one connection, reading the
 * driver-reported product name in lower case, and testing it against a fixed chain of substrings
 * where the first match wins.
 */
package com.dradanex.boot.data.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.orm.jpa.vendor.Database;

public class DatabaseUtil {
	public static Database getDatabaseType(DataSource dataSource) {
		String dbProductName = getDatabaseProductName(dataSource);
		// Substring checks let longer names such as "microsoft sql server" match, and MariaDB is
		// reported as MYSQL.
		if (dbProductName.contains("mysql")) {
			return Database.MYSQL;
		} else if (dbProductName.contains("postgresql")) {
			return Database.POSTGRESQL;
		} else if (dbProductName.contains("oracle")) {
			return Database.ORACLE;
		} else if (dbProductName.contains("sql server")) {
			return Database.SQL_SERVER;
		} else if (dbProductName.contains("db2")) {
			return Database.DB2;
		} else if (dbProductName.contains("h2")) {
			return Database.H2;
		} else if (dbProductName.contains("mariadb")) {
			return Database.MYSQL;
		} else if (dbProductName.contains("derby")) {
			return Database.DERBY;
		} else {
			throw new RuntimeException("Unknown database type: " + dbProductName);
		}
	}
	
	private static String getDatabaseProductName(DataSource dataSource) {
		// The connection is used only to read metadata and is closed by try-with-resources.
		try (Connection connection = dataSource.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			return metaData.getDatabaseProductName().toLowerCase();
		} catch (SQLException e) {
			throw new RuntimeException("Failed to determine database type", e);
		}
	}
}
