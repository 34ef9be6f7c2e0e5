/*
 * Registers MyBatis-Plus beans unless the enabled property under
 * CloudtMybatisProperties.CONFIG_PREFIX is set to something other than true. It runs before
 * MyBatis-Plus's own inner-interceptor auto-configuration. It adds: a configuration customizer
 * that can register a Map type handler named in properties; an ID generator; a table-info post
 * handler; a meta-object handler; and several InnerInterceptor beans. Each interceptor and the
 * meta-object handler is switched by its own property, which defaults to on. Every
 * InnerInterceptor bean in the context is gathered into one primary MybatisPlusInterceptor, and
 * their @Order values set the order in which they run. After startup, run uses the stored
 * ApplicationContext to warn if more than one MybatisPlusInterceptor bean exists.
 */
package com.dradanex.boot.mybatis.config;

import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusInnerInterceptorAutoConfiguration;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.handlers.PostInitTableInfoHandler;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.util.DatabaseUtil;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.mybatis.common.InnerInterceptorOrder;
import com.dradanex.boot.mybatis.config.support.CloudtMetaObjectHandler;
import com.dradanex.boot.mybatis.config.support.CloudtPostInitTableInfoHandler;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtAuditInterceptor;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtDataPermissionInterceptor;
import com.dradanex.boot.mybatis.config.support.interceptor.CloudtLogicDeleteInterceptor;
import com.dradanex.boot.provider.IdFactory;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.type.TypeHandler;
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
import org.springframework.util.Assert;

/**
 * mybatis 自动配置
 */
@AutoConfiguration(before = MybatisPlusInnerInterceptorAutoConfiguration.class)
@EnableConfigurationProperties(CloudtMybatisProperties.class)
@ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true", matchIfMissing = true)
public class CloudtMybatisAutoConfiguration implements ApplicationContextAware, ApplicationRunner {

    /**
     * Only used for warnings: an unmapped database type and duplicate MybatisPlusInterceptor
     * beans.
     */
    private static final Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(CloudtMybatisAutoConfiguration.class);

    /**
     * 配置信息
     */
    private final CloudtMybatisProperties cloudtMybatisProperties;

    /**
     * 应用上下文
     */
    private ApplicationContext applicationContext;

    /**
     * 构造函数
     * @param cloudtMybatisProperties   配置信息
     */
    public CloudtMybatisAutoConfiguration(CloudtMybatisProperties cloudtMybatisProperties) {
        // Properties come in by constructor because the beans below read them, and
        // CloudtPostInitTableInfoHandler is given them directly.
        this.cloudtMybatisProperties = cloudtMybatisProperties;
    }

    /**
     * 自定义配置
     * @return  ConfigurationCustomizer
     */
    @Bean
    public ConfigurationCustomizer cloudtConfigurationCustomizer() {
        // The lambda is applied to the MybatisConfiguration while MyBatis-Plus builds it, so a
        // failure here stops context startup.
        return configuration -> {
            // A null or blank mapTypeHandler skips this step, leaving MyBatis's default handling
            // for Map.
            if (CharSequenceUtil.isNotBlank(cloudtMybatisProperties.getMapTypeHandler())) {
                Class<?> typeHandlerMap = null;
                try {
                    // Class.forName needs a fully qualified name. An unknown name is rethrown as a
                    // RuntimeException carrying the configured value.
                    typeHandlerMap = Class.forName(cloudtMybatisProperties.getMapTypeHandler());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("类" + cloudtMybatisProperties.getMapTypeHandler() + "不存在", e);
                }
                // A class that does not implement TypeHandler fails with IllegalArgumentException
                // before any instance is created.
                Assert.isTrue(TypeHandler.class.isAssignableFrom(typeHandlerMap), "请配置正确的自定义类型处理器类！");
                try {
                    // The class needs a public no-arg constructor, and the instance is registered
                    // as the handler for Map.class. Any failure in constructing it is wrapped with
                    // the class name in the message.
                    configuration.getTypeHandlerRegistry().register(Map.class, (TypeHandler) typeHandlerMap.getConstructor().newInstance());
                } catch (Exception e) {
                    throw new RuntimeException("初始化自定义类型处理器异常：" + cloudtMybatisProperties.getMapTypeHandler(), e);
                }
            }
        };
    }

    /**
     * 自定义数据权限拦截器
     * @return  CloudtDataPermissionInterceptor
     */
    @Bean
    @Order(InnerInterceptorOrder.DATA_SECURITY)
    @ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled-data-security", havingValue = "true", matchIfMissing = true)
    @ConditionalOnClass(DataSecurityUtil.class)
    public CloudtDataPermissionInterceptor customDataPermissionInterceptor() {
        // Created only if DataSecurityUtil is on the classpath and enabled-data-security is not
        // turned off.
        return new CloudtDataPermissionInterceptor();
    }

    /**
     * 配置分页插件。最后执行
     * @return PaginationInnerInterceptor
     */
    @Bean
    @Order(InnerInterceptorOrder.PAGINATION)
    @ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled-pagination", havingValue = "true", matchIfMissing = true)
    public PaginationInnerInterceptor paginationInnerInterceptor(DataSource dataSource) {
        // The detected database type chooses the pagination dialect, so the SQL for count and
        // limit matches the real data source.
        Database database = DatabaseUtil.getDatabaseType(dataSource);
        DbType dbType = null;
        // Each Spring Database constant maps to its MyBatis-Plus DbType; for example POSTGRESQL
        // becomes DbType.POSTGRE_SQL.
        switch (database) {
            case MYSQL:
                dbType = DbType.MYSQL;
                break;
            case POSTGRESQL:
                dbType = DbType.POSTGRE_SQL;
                break;
            case ORACLE:
                dbType = DbType.ORACLE;
                break;
            case SQL_SERVER:
                dbType = DbType.SQL_SERVER;
                break;
            case DB2:
                dbType = DbType.DB2;
                break;
            case H2:
                dbType = DbType.H2;
                break;
            default:
                // Any other type is only logged, and dbType stays null when the interceptor is
                // built.
                logger.warn("Unsupported database type: {}", database);
                break;
        }
        return new PaginationInnerInterceptor(dbType);
    }

    /**
     * 自定义雪花ID生成器实现
     * @return IdentifierGenerator
     */
    @Bean
    public IdentifierGenerator identifierGenerator() {
        // The entity argument is ignored, so every entity gets a long ID from
        // IdFactory.generateLong().
        return entity -> IdFactory.generateLong();
    }

    /**
     * 自定义表信息初始化后处理器
     * @return PostInitTableInfoHandler
     */
    @Bean
    public PostInitTableInfoHandler cloudtPostInitTableInfoHandler() {
        return new CloudtPostInitTableInfoHandler(cloudtMybatisProperties);
    }

    /**
     * 填充，可以在插入时自动填充字段
     *
     * @return  CloudtMetaObjectHandler
     */
    @Bean
    @ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled-auto-fill", havingValue = "true", matchIfMissing = true)
    public CloudtMetaObjectHandler cloudtMetaObjectHandler() {
        // This bean and cloudtAuditInterceptor share the enabled-auto-fill property, so they are
        // registered or skipped together.
        return new CloudtMetaObjectHandler();
    }

    /**
     * 自动填充拦截器
     *
     * @return  CloudtAuditInterceptor
     */
    @Bean
    @Order(InnerInterceptorOrder.AUTO_FILL)
    @ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled-auto-fill", havingValue = "true", matchIfMissing = true)
    public CloudtAuditInterceptor cloudtAuditInterceptor() {
        return new CloudtAuditInterceptor();
    }

    /**
     * 逻辑删除拦截器
     * @return  CloudtLogicDeleteInterceptor
     */
    @Bean
    @Order(InnerInterceptorOrder.LOGIC_DELETE)
    @ConditionalOnProperty(prefix = CloudtMybatisProperties.CONFIG_PREFIX, name = "enabled-auto-logic-delete", havingValue = "true", matchIfMissing = true)
    public CloudtLogicDeleteInterceptor cloudtLogicDeleteInterceptor() {
        // Switched off by enabled-auto-logic-delete=false and otherwise always present.
        return new CloudtLogicDeleteInterceptor();
    }

    /**
     * 添加自定义MyBatis拦截器
     * @return MybatisPlusInterceptor
     */
    @Bean
    @Primary
    public MybatisPlusInterceptor cloudtMybatisPlusInterceptor(List<InnerInterceptor> innerInterceptorList) {
        // Spring injects every InnerInterceptor bean, sorted by @Order. The list order becomes the
        // order of execution, so a new interceptor needs an InnerInterceptorOrder value placed
        // where it must run.
        MybatisPlusInterceptor plusInterceptor = new MybatisPlusInterceptor();
        // setInterceptors takes the whole injected list, including beans defined outside this
        // class.
        plusInterceptor.setInterceptors(innerInterceptorList);
        return plusInterceptor;
    }

    /**
     * Stores the context for run, which looks up beans only after the application has started.
     */
    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Runs once after startup, when all interceptor beans exist.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // getBeansOfType returns bean name to instance, including the @Primary one defined here.
        Map<String, MybatisPlusInterceptor> mybatisPlusInterceptor = applicationContext.getBeansOfType(MybatisPlusInterceptor.class);
        if (mybatisPlusInterceptor.size() > 1) {
            // Only warns and never fails startup; with beans "a" and "b" the names print as "a,b".
            logger.warn("存在多个{}实例：{}", MybatisPlusInterceptor.class.getSimpleName(), String.join(",", mybatisPlusInterceptor.keySet()));
        }
    }
}
