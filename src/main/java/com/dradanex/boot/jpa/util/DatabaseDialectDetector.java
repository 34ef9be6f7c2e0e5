/*
 * Decides whether the JPA database platform configured in Spring's JpaProperties names a
 * PostgreSQL-compatible or a MySQL-compatible Hibernate dialect, by loading the named class and
 * testing it against known dialect types. An unset platform counts as compatible for both checks,
 * and a name that cannot be loaded is logged and treated as incompatible.
 */
package com.dradanex.boot.jpa.util;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.PostgreSQL94Dialect;
import org.hibernate.dialect.PostgreSQL9Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.util.StringUtils;

/**
 * 数据库方言检测
 *
 */
public class DatabaseDialectDetector {
    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(DatabaseDialectDetector.class);
    private final JpaProperties jpaProperties;

    public DatabaseDialectDetector(JpaProperties jpaProperties) {
        this.jpaProperties = jpaProperties;
    }

    /**
     * 检测方言是否为可兼容的 Postgresql 方言
     * @return 是否为可兼容的 Postgresql 方言
     */
    public boolean ispPostgresqlDialect() {
        // The platform is read on every call, so later changes to the properties are seen.
        String dialectStr = this.jpaProperties.getDatabasePlatform();

        // A null or blank platform returns true, so this method and isMySQLDialect both report a
        // match when nothing is configured.
        if (!StringUtils.hasText(dialectStr)) {
            return true;
        }

        try {
            // Returns true when the configured class is, or extends, any of the six listed
            // PostgreSQL dialects. For example, PostgreSQL10Dialect passes the first test, while
            // MySQLDialect fails all six and reaches false.
            if (PostgreSQL10Dialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            if (PostgreSQL81Dialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            if (PostgreSQLDialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            if (PostgreSQL82Dialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            if (PostgreSQL94Dialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            if (PostgreSQL9Dialect.class.isAssignableFrom(Class.forName(dialectStr))) {
                return true;
            }
            return false;
        } catch (ClassNotFoundException e) {
            // Only a missing class is caught here, and the message names PostgreSQL10Dialect as
            // the expected dialect.
            logger.error("自定义字段方言不匹配,函数无法注册： {} 需要：{}", dialectStr, PostgreSQL10Dialect.class.getName());
            return false;
        }
    }

    /**
     * 检测方言是否为可兼容的 MySQL 方言
     * @return 是否为可兼容的 MySQL 方言
     */
    public boolean isMySQLDialect() {
        String dialectStr = this.jpaProperties.getDatabasePlatform();

        if (!StringUtils.hasText(dialectStr)) {
            return true;
        }

        try {
            // Subclasses of MySQLDialect, such as MySQL57Dialect, also match.
            return MySQLDialect.class.isAssignableFrom(Class.forName(dialectStr));
        } catch (ClassNotFoundException e) {
            logger.error("自定义字段方言不匹配,函数无法注册： {} 需要：{}", dialectStr, MySQLDialect.class.getName());
            return false;
        }
    }
}
