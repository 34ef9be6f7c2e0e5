package com.dradanex.cloudt.context.util.database;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 按配置创建数据源
 */
public class DatasourceLoadUtil {

    private DatasourceLoadUtil() {
    }

    /**
     * 按 spring.datasource.* 与 spring.datasource.hikari.* 创建Hikari数据源
     *
     * @param environment 环境
     * @return 数据源
     */
    public static DataSource loadForHikari(Environment environment) {
        Binder binder = Binder.get(environment);
        DataSourceProperties properties = binder.bind("spring.datasource", DataSourceProperties.class)
                .orElseGet(DataSourceProperties::new);
        HikariDataSource dataSource = properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
        binder.bind("spring.datasource.hikari", Bindable.ofInstance(dataSource));
        return dataSource;
    }
}
