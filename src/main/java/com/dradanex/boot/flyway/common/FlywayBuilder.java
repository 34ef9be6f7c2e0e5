/*
 * Builds configured Flyway instances over one shared DataSource and properties object: one for
 * system scripts in the default schema, and one for tenant scripts in a schema name that may carry
 * a prefix. Both factory methods pass each configured script location through buildLocation. That
 * method may append a project subfolder and then a database vendor subfolder, each only when it
 * exists on the classpath. The vendor name comes from connection metadata, with the driver name as
 * a fallback, and an unrecognized vendor throws BusinessException before Flyway is configured.
 * Both builders copy the same baseline, validation, naming and out-of-order options.
 */
package com.dradanex.boot.flyway.common;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.db.dialect.DriverUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.flyway.FlywayCloudtProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

/**
 * flyway构建工具类
 *
 */
public class FlywayBuilder {

    private static final Logger logger = CloudtBootLoggerFactory.DB_VERSION_FLYWAY.getLogger(FlywayBuilder.class);

    private final DataSource dataSource;
    private final FlywayCloudtProperties properties;

    public FlywayBuilder(DataSource dataSource, FlywayCloudtProperties properties) {
        this.dataSource = dataSource;
        this.properties = properties;
    }

    /**
     * 创建 Flyway对象（一般给系统用，不带业务前缀， 创建的schema为flyway的配置schema）
     *
     * @return flyway
     */
    public Flyway createFlywayForSys() {
        // Both checks run before any location is resolved, so a misconfiguration fails without
        // opening a database connection.
        Assert.notEmpty(properties.getLocationSys(), "未知系统默认数据库脚本路径");
        Assert.notBlank(properties.getSchemaDefault(), "flyway的默认schema为空");

        String[] locations = properties.getLocationSys().stream()
                .map(this::buildLocation)
                .toArray(String[]::new);
        logger.info("默认SQL脚本路径：{}", Arrays.toString(locations));

        return Flyway.configure()
                .dataSource(dataSource)
                .locations(locations)
                .schemas(StringUtils.hasText(properties.getSchemaDefault()) ? properties.getSchemaDefault() : null)
                .baselineOnMigrate(properties.isBaselineOnMigrate())
                .baselineVersion(properties.getBaselineVersion())
                .validateOnMigrate(properties.isValidateOnMigrate())
                .validateMigrationNaming(properties.isValidateMigrationNaming())
                .outOfOrder(properties.isOutOfOrder())
                .load();
    }

    /**
     * 创建 Flyway对象（一般给租户业务用）
     *
     * @param prefix 前缀，不带下划线。null或空则无前缀
     * @param schema schema
     * @return flyway
     */
    public Flyway createFlywayForTenant(final String prefix, String schema) {
        Assert.notEmpty(properties.getLocationTenant(), "未知租户数据库脚本路径");

        // Each entry goes through buildLocation, which opens its own connection to detect the
        // vendor, so N locations cost N connections.
        String[] locations = properties.getLocationTenant().stream()
                .map(this::buildLocation)
                .toArray(String[]::new);
        logger.info("租户SQL脚本路径：{}", Arrays.toString(locations));
        // Example: prefix "t1" with schema "demo" yields schema "t1_demo", while a null or blank
        // prefix yields plain "demo".
        String tempPrefix = CharSequenceUtil.isBlank(prefix) ? "" : prefix + "_";
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(locations)
                .schemas(tempPrefix + schema)
                .baselineOnMigrate(properties.isBaselineOnMigrate())
                .baselineVersion(properties.getBaselineVersion())
                .validateOnMigrate(properties.isValidateOnMigrate())
                .validateMigrationNaming(properties.isValidateMigrationNaming())
                .outOfOrder(properties.isOutOfOrder())
                .load();
    }

    /**
     * <p>依次判断是否存在项目子目录、数据库厂商子目录（如：oracle、mysql），存在则追加到路径上。
     *
     * <p>如：<br>
     * 初始化：classpath:db <br>
     * 项目：demo-project <br>
     *
     * <p>判断过程：<br>
     * 1. classpath:db/demo-project 存在则使用该路径<br>
     * 2. 在上一步结果下判断数据库厂商子目录，如 classpath:db/demo-project/mysql，存在则使用该路径
     *
     * @param location 初始化路径
     * @return build路径
     */
    private String buildLocation(String location) {
        String tempLocation;
        // The project subfolder is adopted only if it exists; otherwise the vendor check below
        // runs against the unchanged base location.
        if (StringUtils.hasText(properties.getProject())) {
            tempLocation = location + "/" + properties.getProject();
            if (resourceExists(tempLocation)) {
                location = tempLocation;
            }
        }

        // This call throws BusinessException for an unknown vendor, and the exception propagates
        // out of both factory methods.
        String databaseProductName = getDatabaseProductName();
        // Example: base "classpath:db", project "demo-project", vendor "mysql" checks
        // "classpath:db/demo-project", then "classpath:db/demo-project/mysql".
        tempLocation = location + "/" + databaseProductName;
        if (resourceExists(tempLocation)) {
            location = tempLocation;
        }
        return location;
    }

    private boolean resourceExists(String path) {
        final String classpath = "classpath:";
        // ClassPathResource expects a bare path, so the Flyway-style prefix is stripped, while
        // other prefixes are passed through unchanged.
        if (path.startsWith(classpath)) {
            path = path.substring(classpath.length());
        }

        try {
            ClassPathResource resource = new ClassPathResource(path);
            return resource.exists();
        } catch (Exception e) {
            // Any lookup error counts as "not present", so the caller keeps the shorter location.
            return false;
        }
    }

    private String getDatabaseProductName() {
        String productName = null;
        // Try-with-resources releases the connection after the metadata read, and a SQLException
        // is logged and falls through to the driver check.
        try (Connection connection = dataSource.getConnection()) {
            productName = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            logger.error("获取数据库厂商名称失败：", e);
        }

        if (StringUtils.hasText(productName)) {
            // Lowercasing lets names like "MySQL" match folder names like "mysql", and any
            // non-blank name is returned without checking it against known vendors.
            return productName.toLowerCase();
        }

        // 根据驱动名，只做大致判断处理
        productName = ObjectUtil.defaultIfNull(DriverUtil.identifyDriver(dataSource), "").toLowerCase();
        if (productName.contains("mysql")) {
            return "mysql";
        } else if (productName.contains("oracle")) {
            return "oracle";
        }

        throw new BusinessException("未知数据库厂商");
    }
}
