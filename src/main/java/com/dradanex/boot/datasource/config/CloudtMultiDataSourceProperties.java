package com.dradanex.boot.datasource.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 多数据源配置
 */
@ConfigurationProperties(prefix = CloudtMultiDataSourceProperties.CONFIG_PREFIX)
public class CloudtMultiDataSourceProperties {

    public static final String CONFIG_PREFIX = "elitesland.datasource";

    /**
     * 数据源，键为数据源名称，值同spring.datasource
     */
    private Map<String, DataSourceProperties> multi = new LinkedHashMap<>();

    /**
     * 默认数据源的名称
     */
    private String defaultDatasource;

    public Map<String, DataSourceProperties> getMulti() {
        return multi;
    }

    public void setMulti(Map<String, DataSourceProperties> multi) {
        this.multi = multi;
    }

    public String getDefaultDatasource() {
        return defaultDatasource;
    }

    public void setDefaultDatasource(String defaultDatasource) {
        this.defaultDatasource = defaultDatasource;
    }
}
