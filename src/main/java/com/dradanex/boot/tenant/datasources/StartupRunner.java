/*
 * On startup, if the tenant datasource switch is on, this class reads every row of
 * sys_database_source whose delete_flag is 0 through the injected data source. It keeps the rows
 * whose service code equals the configured app name and registers one new data source per tenant
 * in the DynamicRoutingDataSource. afterPropertiesSet drives the flow: querySysDatabase turns rows
 * into DTOs, and getDataSourceProperty turns each DTO into a DataSourceProperty, using
 * replaceNamedPlaceholders to fill in the URL template. Any exception on this path is logged and
 * ends the JVM with status 1.
 */
package com.dradanex.boot.tenant.datasources;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.creator.DataSourceProperty;
import com.baomidou.dynamic.datasource.creator.DefaultDataSourceCreator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.annotation.Order;
import org.springframework.util.StringUtils;

@Order(Integer.MIN_VALUE) // 支持注入DynamicRoutingDataSource、用于在服务启动时管理多租户数据源的类。
public class StartupRunner implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(StartupRunner.class);
    private final DefaultDataSourceCreator dataSourceCreator; // 数据源创建器，用于创建和管理动态数据源。
    /**
     * This field serves two roles: it is the source queried for tenant rows, and it is the routing
     * target. The downcast in afterPropertiesSet needs it to be a DynamicRoutingDataSource, or
     * startup exits.
     */
    private final DataSource dataSource; // 数据源
    private final SpringDatasourceDynamicTenantProperties datasourceProperties; // 多数据源的配置信息，包括是否启用多租户数据源、应用名称等。


    // 构造函数，通过依赖注入初始化数据源创建器、动态数据源对象以及多租户数据源配置信息
    public StartupRunner(DefaultDataSourceCreator dataSourceCreator, DataSource dataSource, SpringDatasourceDynamicTenantProperties datasourceProperties) {
        this.dataSourceCreator = dataSourceCreator;
        this.dataSource = dataSource;
        this.datasourceProperties = datasourceProperties;
    }

    @Override
    public void afterPropertiesSet() {
        try {
            if (datasourceProperties.isTenantDataSourceSwitch()) { // 检查多租户数据源是否已开启
                // 获取当前配置的应用程序名称
                String appName = datasourceProperties.getAppName();
                log.info("多租户数据源初始化执行-开始");
                // 从数据库中查询所有租户的数据源信息
                List<SysDatabaseServiceTenantDTO> tenantDataSources = querySysDatabase();
                // 对租户数据源进行处理
                tenantDataSources.forEach(tenantDataSource -> {
                    // 确保租户数据源的服务编码与当前应用程序名称一致
                    if (StringUtils.hasText(tenantDataSource.getServiceCode())) { // 需要该项目的租户数据源，并赋值
                        // The match is a case-sensitive equals, so "order" and "Order" do not
                        // match. A null app name never matches, so every row is skipped.
                        if (tenantDataSource.getServiceCode().equals(appName)) {
                            log.info("租户数据源开始初始化启动：租户编码：{}，{}", tenantDataSource.getTenantCode(), tenantDataSource.getServiceCode());
                            // 根据租户数据源信息构建数据源属性对象
                            DataSourceProperty dataSourceProperty = getDataSourceProperty(tenantDataSource);
                            // 动态创建数据源并添加到动态数据源对象中
                            DynamicRoutingDataSource ds = (DynamicRoutingDataSource) dataSource;
                            // This local shadows the field of the same name, so the next line
                            // registers the newly created source and not the routing source.
                            DataSource dataSource = dataSourceCreator.createDataSource(dataSourceProperty);
                            // The routing key joins the app name and tenant code with an
                            // underscore, for example app "order" and tenant "t01" give
                            // "order_t01".
                            ds.addDataSource(appName + "_" + tenantDataSource.getTenantCode(), dataSource);
                            log.info("租户数据源开始初始化启动完毕：租户编码：{}，{}", tenantDataSource.getTenantCode(), tenantDataSource.getServiceCode());
                        } else {
                            log.info("非本服务数据源跳过初始化：{}!={}", appName, tenantDataSource.getServiceCode());
                        }
                    } else {
                        // Rows with a null or blank service code are only logged. They do not stop
                        // the other tenants.
                        log.error("数据源没有配置服务编码{}", tenantDataSource.getServiceCode());
                    }
                });
                log.info("多租户数据源执行-结束");
            } else {
                log.info("未开启多租户多数据源，采用多租户单数据源逻辑隔离: {}", datasourceProperties);
            }
        } catch (Exception e) {
            log.error("多租户数据源初始化失败", e);
            // Exiting here means startup never goes on after a failed query, a failed cast or a
            // failed creation. Tenants registered before the failure are discarded along with the
            // process.
            System.exit(1);
        }
    }

    /**
     * 根据给定的租户数据源配置信息生成数据源属性对象，替换动态网络地址占位符。
     *
     * @param tenantDataSource 包含租户数据库信息的对象，用于获取数据源配置。
     * @return 返回一个填充了完整数据源配置的数据源属性对象，包括驱动类名、URL、用户名和密码。
     */
    private static DataSourceProperty getDataSourceProperty(SysDatabaseServiceTenantDTO tenantDataSource) {
        // Map order does not matter, because each key names a different placeholder.
        Map<String, String> replacements = new HashMap<>();
        replacements.put("dbsNetaddress", tenantDataSource.getDbsNetaddress());
        replacements.put("dbsDbPort", tenantDataSource.getDbsDbPort());
        replacements.put("dbsDbName", tenantDataSource.getDbsDbName());

        // 替换字符串中的占位符
        String dbsUrl = replaceNamedPlaceholders(tenantDataSource.getDbsUrl(), replacements);
        // 创建并填充数据源属性对象
        DataSourceProperty dataSourceProperty = new DataSourceProperty();
        dataSourceProperty.setDriverClassName(tenantDataSource.getDbsDriverClass());
        dataSourceProperty.setUrl(dbsUrl);
        dataSourceProperty.setUsername(tenantDataSource.getDbsUsername());
        dataSourceProperty.setPassword(tenantDataSource.getDbsPassword());
        return dataSourceProperty;
    }

    /**
     * 将字符串中的形如"{}"的占位符替换为对应参数的实际值；值为空的占位符保持不变（如URL已写明地址）。
     *
     * @param str     需要进行占位符替换的字符串。
     * @param replacements 一个Map，其中键是占位符的名称（不包括大括号），值是将替换占位符的实际值。
     * @return 返回一个新的字符串，其中有值的占位符都已被实际值替换。
     */
    public static String replaceNamedPlaceholders(String str, Map<String, String> replacements) {
        // 遍历replacements映射，为每个键值对创建一个格式化后的占位符并替换到输入字符串str中
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // A null value leaves its placeholder text in the string untouched. String.replace is
            // literal, not regex, and replaces every occurrence.
            if (entry.getValue() != null) {
                str = str.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return str;
    }


    /**
     * 查询并获取租户数据库信息列表。
     *
     * @return 返回一个包含所有不删除租户数据库信息的列表。
     * @throws SQLException 如果在执行数据库查询时发生错误。
     */
    private List<SysDatabaseServiceTenantDTO> querySysDatabase() throws SQLException {
        // 初始化一个空列表以存储查询结果
        List<SysDatabaseServiceTenantDTO> resultList = new ArrayList<>();
        // The connection is opened outside the try-with-resources, so only the finally block
        // closes it. A failure here propagates straight to afterPropertiesSet.
        Connection connection = dataSource.getConnection();
        // 检查数据源连接是否有效执行数据库操作
        if (connection != null) {
            // 定义SQL查询语句
            String sql = "SELECT * FROM sys_database_source sd where sd.delete_flag=0";
            // 使用try-with-resources语句确保资源（查询语句和结果集）在最后被正确关闭
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                // 遍历结果集，构建SysDatabaseServiceTenantDTO对象并添加到resultList中
                while (rs.next()) {
                    SysDatabaseServiceTenantDTO dto = new SysDatabaseServiceTenantDTO();
                    dto.setDbsName(rs.getString("dbs_name"))
                            .setDbsDriverClass(rs.getString("dbs_driver_class"))
                            .setDbsUrl(rs.getString("dbs_url"))
                            .setDbsDbName(rs.getString("dbs_db_name"))
                            .setDbsDbPort(rs.getString("dbs_db_port"))
                            .setDbsUsername(rs.getString("dbs_username"))
                            .setDbsNetaddress(rs.getString("dbs_netaddress"))
                            .setDbsPassword(rs.getString("dbs_password"))
                            .setServiceCode(rs.getString("service_code"))
                            .setTenantCode(rs.getString("tenant_code"))
                            .setTenantOrgId(rs.getLong("tenant_org_id"));
                    resultList.add(dto);
                }
            } catch (Exception e) {
                // 捕获并记录任何查询执行过程中的异常
                log.error("多租户多数据源初始化异常：" + e.getMessage(), e);
                // The error is wrapped as an SQLException. It reaches the catch in
                // afterPropertiesSet, which exits.
                throw new SQLException(e.getMessage(), e);
            } finally {
                // 确保无论查询成功与否，最终都会关闭数据库连接
                try {
                    // This runs after the statement and result set have been closed. If close
                    // fails, the RuntimeException replaces any SQLException already being thrown.
                    connection.close();
                } catch (SQLException e) {
                    // 关闭链接异常
                    throw new RuntimeException(e);
                }
            }
        }
        // 返回包含查询到的租户数据库信息的列表
        return resultList;
    }

}
