package com.dradanex.boot.data.support.id.util;

import com.dradanex.boot.data.support.id.config.IdProperties;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>Description: ID生成器工具类</p>
 */
public class IdTool {

    private IdTool() {
    }

    /**
     * 构建分配workerId所用的JdbcTemplate
     * <p>
     * 使用应用的数据源及spring.jdbc.template配置
     *
     * @param environment    环境
     * @param dataSource     数据源
     * @param idProperties   ID生成器配置
     * @param jdbcProperties JDBC配置
     * @return JdbcTemplate
     */
    public static JdbcTemplate buildJdbcTemplate(Environment environment, DataSource dataSource,
                                                 IdProperties idProperties, JdbcProperties jdbcProperties) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        JdbcProperties.Template template = jdbcProperties.getTemplate();
        jdbcTemplate.setFetchSize(template.getFetchSize());
        jdbcTemplate.setMaxRows(template.getMaxRows());
        if (template.getQueryTimeout() != null) {
            jdbcTemplate.setQueryTimeout((int) template.getQueryTimeout().getSeconds());
        }
        return jdbcTemplate;
    }
}
