/*
 * Registers the snowflake ID provider when elitesland.id.gen-type is SNOWFLAKE or unset, and picks
 * its worker assigner from elitesland.id.assigner-type. MANUAL is used when the property is unset,
 * DATABASE builds a JDBC-backed assigner, and REDIS comes from the nested configuration. The three
 * assigner beans need different property values, so at most one of them is registered, and
 * snowflakeProvider receives that one. The Environment arrives through setEnvironment, and only
 * the DATABASE bean method reads it.
 */
package com.dradanex.boot.data.support.id.provider.snowflake.config;

import com.dradanex.boot.data.support.id.config.IdProperties;
import com.dradanex.boot.data.support.id.provider.snowflake.SnowflakeProvider;
import com.dradanex.boot.data.support.id.provider.snowflake.assigner.DatabaseSnowflakeWorkerAssigner;
import com.dradanex.boot.data.support.id.provider.snowflake.assigner.ManualSnowflakeWorkerAssigner;
import com.dradanex.boot.data.support.id.provider.snowflake.assigner.RedisSnowflakeWorkerAssigner;
import com.dradanex.boot.data.support.id.provider.snowflake.assigner.SnowflakeWorkerAssigner;
import com.dradanex.boot.data.support.id.util.IdTool;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;

/**
 * <p>Title: SnowflakeConfig</p>
 * <p>Description: SnowFlaker配置类</p>
 */
@ConditionalOnProperty(prefix = "elitesland.id", name = "gen-type", havingValue = "SNOWFLAKE", matchIfMissing = true)
@Import(SnowflakeConfig.RedisSupportConfig.class)
public class SnowflakeConfig implements EnvironmentAware {

    /**
     * Falls back to "unknown" when spring.application.name is not set. The DATABASE assigner
     * records it as its data center name.
     */
    @Value("${spring.application.name:#{'unknown'}}")
    private String dataCenterName;

    private final IdProperties idProperties;
    private final DataSource dataSource;

    /**
     * Stays null until the container calls setEnvironment.
     */
    private Environment environment;

    public SnowflakeConfig(IdProperties idProperties, DataSource dataSource) {
        this.idProperties = idProperties;
        this.dataSource = dataSource;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Bean
    public SnowflakeProvider snowflakeProvider(SnowflakeWorkerAssigner workerAssigner) {
        return new SnowflakeProvider(workerAssigner);
    }

    /**
     * Because of matchIfMissing, this manual assigner is chosen both for MANUAL and when no
     * assigner-type is configured.
     */
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "MANUAL", matchIfMissing = true)
    public SnowflakeWorkerAssigner idGeneratorBuildableManual() {
        return new ManualSnowflakeWorkerAssigner(idProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "DATABASE")
    public SnowflakeWorkerAssigner idGeneratorBuildableDatabase(JdbcProperties properties) {
        // IdTool derives the template from the environment, the injected DataSource, the ID
        // settings and Spring's JDBC properties.
        JdbcTemplate jdbcTemplate = IdTool.buildJdbcTemplate(environment, dataSource, idProperties, properties);
        return new DatabaseSnowflakeWorkerAssigner(dataCenterName, idProperties, jdbcTemplate);
    }

    /**
     * Imported by the outer class. It is only processed when RedisTemplate is on the classpath, so
     * applications without Spring Data Redis skip the Redis bean entirely.
     */
    @Configuration
    @ConditionalOnClass(RedisTemplate.class)
    static class RedisSupportConfig {

        /**
         * The nested class is static and cannot read the outer field, so it injects its own copy
         * with the same "unknown" default.
         */
        @Value("${spring.application.name:#{'unknown'}}")
        private String dataCenterName;
        private final IdProperties idProperties;

        public RedisSupportConfig(IdProperties idProperties) {
            this.idProperties = idProperties;
        }

        @Bean
        @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "REDIS")
        public SnowflakeWorkerAssigner idGeneratorBuildableRedis(RedisTemplate redisTemplate) {
            return new RedisSnowflakeWorkerAssigner(dataCenterName, idProperties, redisTemplate);
        }
    }

}
