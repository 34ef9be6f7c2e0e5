/*
 * Registers the MyBatis-Plus pieces for the application as Spring beans: a Map type handler, a
 * Long id generator, a table-info post-processor, an auto-fill handler and several interceptors.
 * Each optional bean sits behind an elitesland.mybatis switch that counts as on when the property
 * is absent. Whatever InnerInterceptor beans end up in the context are handed to one primary
 * MybatisPlusInterceptor. This configuration is ordered before
 * MybatisPlusInnerInterceptorAutoConfiguration. Once startup finishes, run() looks for extra
 * MybatisPlusInterceptor beans and only logs a warning if it finds any.
 */
package com.dradanex.boot.mybatis.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusInnerInterceptorAutoConfiguration;
import com.baomidou.mybatisplus.core.handlers.PostInitTableInfoHandler;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.util.DatabaseUtil;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.mybatis.config.support.CloudtMetaObjectHandler;
import com.dradanex.boot.mybatis.config.support.CloudtPostInitTableInfoHandler;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtAuditInterceptor;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtDataPermissionInterceptor;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtLogicDeleteInterceptor;
import com.dradanex.boot.mybatis.config.support.typehandler.CloudtMapTypeHandler;
import com.dradanex.boot.provider.IdFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.vendor.Database;

/**
 * mybatis 配置
 *
 */
@AutoConfiguration(before = MybatisPlusInnerInterceptorAutoConfiguration.class)
@EnableConfigurationProperties(CloudtMybatisProperties.class)
@ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class CloudtMybatisAutoConfiguration implements ApplicationContextAware, ApplicationRunner {
    private final static Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(CloudtMybatisAutoConfiguration.class);

    private final CloudtMybatisProperties cloudtMybatisProperties;

    /**
     * Set by setApplicationContext during bean creation and read only in run(), which Spring calls
     * after the context has been refreshed.
     */
    private ApplicationContext applicationContext;

    public CloudtMybatisAutoConfiguration(CloudtMybatisProperties cloudtMybatisProperties) {
        this.cloudtMybatisProperties = cloudtMybatisProperties;
    }

    /**
     * mybatis-plus 自定义配置
     *
     * @return ConfigurationCustomizer
     */
    @Bean
    public ConfigurationCustomizer cloudtConfigurationCustomizer() {
        // Each time the customizer runs, it builds a new ObjectMapper with default settings, so
        // Map columns use Jackson's defaults rather than any shared mapper bean.
        return configuration -> {
            // 注册Map类型处理器
            configuration.getTypeHandlerRegistry().register(Map.class, new CloudtMapTypeHandler(new ObjectMapper()));
        };
    }

    /**
     * 数据权限拦截器
     */
    @Bean
    @Order(31)
    @ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled-data-security", havingValue = "true", matchIfMissing = true)
    @ConditionalOnClass(DataSecurityUtil.class)
    public CloudtDataPermissionInterceptor customDataPermissionInterceptor() {
        return new CloudtDataPermissionInterceptor();
    }

    /**
     * 分页拦截器
     */
    @Bean
    @Order(51)
    @ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled-pagination", havingValue = "true", matchIfMissing = true)
    public PaginationInnerInterceptor paginationInnerInterceptor(DataSource dataSource) {
        // The database type is detected from the injected DataSource and then mapped onto the
        // matching MyBatis-Plus DbType for pagination SQL.
        var database = DatabaseUtil.getDatabaseType(dataSource);

        // This stays null for any type the switch does not list. For example, a database outside
        // these six logs the warning, and the interceptor is then constructed with a null DbType.
        DbType dbType = null;

        switch (database) {
            case MYSQL -> dbType = DbType.MYSQL;
            case POSTGRESQL -> dbType = DbType.POSTGRE_SQL;
            case ORACLE -> dbType = DbType.ORACLE;
            case SQL_SERVER -> dbType = DbType.SQL_SERVER;
            case DB2 -> dbType = DbType.DB2;
            case H2 -> dbType = DbType.H2;
            default -> logger.warn("Unsupported database type: {}", database);
        }
        return new PaginationInnerInterceptor(dbType);
    }

    /**
     * 全局ID生成器
     */
    @Bean
    public IdentifierGenerator identifierGenerator() {
        // The entity argument is ignored, so every generated id comes from IdFactory.generateLong
        // no matter which entity is being inserted.
        return (entity) -> IdFactory.generateLong();
    }

    /**
     * 表结构解析后的处理程序
     *
     * @return PostInitTableInfoHandler
     */
    @Bean
    public PostInitTableInfoHandler cloudtPostInitTableInfoHandler() {
        // Gets the same bound properties object that this configuration received in its
        // constructor.
        return new CloudtPostInitTableInfoHandler(cloudtMybatisProperties);
    }

    /**
     * 用于自动填充数据
     *
     * @return CloudtMetaObjectHandler
     */
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled-auto-fill", havingValue = "true", matchIfMissing = true)
    public CloudtMetaObjectHandler cloudtMetaObjectHandler() {
        // Uses the same enabled-auto-fill switch as the audit interceptor below, so turning that
        // property off removes both beans together.
        return new CloudtMetaObjectHandler();
    }

    /**
     * 审计拦截器
     */
    @Bean
    @Order(21)
    @ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled-auto-fill", havingValue = "true", matchIfMissing = true)
    public CloudtAuditInterceptor cloudtAuditInterceptor() {
        return new CloudtAuditInterceptor();
    }

    /**
     * 逻辑删除拦截器
     */
    @Bean
    @Order(41)
    @ConditionalOnProperty(prefix = "elitesland.mybatis", name = "enabled-auto-logic-delete", havingValue = "true", matchIfMissing = true)
    public CloudtLogicDeleteInterceptor cloudtLogicDeleteInterceptor() {
        return new CloudtLogicDeleteInterceptor();
    }

    @Bean
    @Primary
    public MybatisPlusInterceptor cloudtMybatisPlusInterceptor(List<InnerInterceptor> innerInterceptorList) {
        MybatisPlusInterceptor mybatisPlusInterceptor = new MybatisPlusInterceptor();
        // The injected list becomes this interceptor's chain, so list order decides the order in
        // which the inner interceptors are applied.
        mybatisPlusInterceptor.setInterceptors(innerInterceptorList);
        return mybatisPlusInterceptor;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The result maps each bean name to its instance. It includes this primary bean as well as
        // any MybatisPlusInterceptor defined elsewhere.
        var mybatisPlusInterceptor = applicationContext.getBeansOfType(MybatisPlusInterceptor.class);
        // Nothing is removed or replaced here. With two beans, for example, the warning lists both
        // names separated by a comma, and startup continues.
        if (mybatisPlusInterceptor.size() > 1) {
            logger.warn("存在多个{}实例：{}", MybatisPlusInterceptor.class.getSimpleName(), String.join(",", mybatisPlusInterceptor.keySet()));
        }
    }
}
