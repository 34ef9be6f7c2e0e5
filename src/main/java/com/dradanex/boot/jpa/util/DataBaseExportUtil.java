/*
 * Generates DDL for JPA entity classes by building Hibernate metadata and running a schema export.
 * Callers get an instance, chain setters for packages, explicit classes, dialect, formatting, drop
 * behaviour and output file, and then call exportDdl. exportDdl first scans the configured
 * packages for classes annotated with @Entity or @Table. It adds their names to the same set that
 * holds the explicitly added classes, and stops with a message if that set is still empty.
 * Otherwise execExport registers every collected class with Hibernate, using Spring's implicit
 * naming and camel-case-to-underscore physical naming, and writes the script to standard output
 * and, when a file is set, to that file.
 */
package com.dradanex.boot.jpa.util;

import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.model.relational.Sequence;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQL57Dialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;
import org.hibernate.tool.schema.spi.SchemaFilter;
import org.hibernate.tool.schema.spi.SchemaFilterProvider;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.StringUtils;

/**
 * 用于导出DDL语句/SQL脚本
 */
public class DataBaseExportUtil {
    /**
     * 要扫描处理的实体库
     */
    private final Set<String> entityPackages = new HashSet<>(4);

    /**
     * 是否格式化输出
     * Defaults to <code>true</code>
     */
    private boolean format = true;

    /**
     * 是否再创建之前删除
     * Defaults to <code>false</code>
     */
    private boolean createBeforeDrop = false;

    /**
     * 存储方言
     */
    private Class<? extends Dialect> dialect = MySQL57Dialect.class;

    /**
     * 输出文件
     */
    private File outputFile;

    /**
     * 处理的实体
     */
    private final Set<String> entityClassNames = new HashSet<>(128);

    /**
     * Protected, so code outside this package that is not a subclass creates instances through
     * instance().
     */
    protected DataBaseExportUtil() {
    }

    /**
     * Returns a fresh builder on each call, so settings are not shared between separate exports.
     */
    public static DataBaseExportUtil instance() {
        return new DataBaseExportUtil();
    }

    /**
     * 设置需要管理的实体包
     *
     * @param entityPackage 实体包
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil entityPackage(String entityPackage) {
        // Null, empty or whitespace-only package names are ignored, and the set drops duplicates.
        if (StringUtils.hasText(entityPackage)) {
            entityPackages.add(entityPackage);
        }
        return this;
    }

    /**
     * 设置是否格式化
     *
     * @param format 是否格式化
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil format(boolean format) {
        this.format = format;
        return this;
    }

    /**
     * 设置是否创建之前删除
     *
     * @param createBeforeDrop 是否创建之前删除
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil createBeforeDrop(boolean createBeforeDrop) {
        this.createBeforeDrop = createBeforeDrop;
        return this;
    }

    /**
     * 设置数据库方言
     *
     * @param dialect 数据库方言
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil dialect(Class<? extends Dialect> dialect) {
        this.dialect = dialect;
        return this;
    }

    /**
     * 输出文件
     *
     * @param outputFile 输出文件
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil outputFile(File outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    /**
     * 添加实体
     *
     * @param clazz 实体类
     * @return DataBaseExportUtil
     */
    public DataBaseExportUtil entityClass(Class<?>... clazz) {
        // Only the fully qualified name is stored, and Hibernate loads the class later in
        // execExport. A null element throws NullPointerException here.
        for (Class<?> cla : clazz) {
            entityClassNames.add(cla.getName());
        }
        return this;
    }

    /**
     * 处理生成DDL
     */
    public void exportDdl() {
        // Scanning runs before the empty check so that a configuration with packages only still
        // passes. Scanned names go into the same set, so calling exportDdl again just re-adds
        // names that are already there.
        this.scanEntity();

        // Prints to standard error instead of throwing, so the caller gets no signal that nothing
        // was exported.
        if (entityClassNames.isEmpty()) {
            System.err.println("请先设置要导出的实体");
            return;
        }

        this.execExport();
    }

    /**
     * 执行导出操作
     */
    private void execExport() {
        // 设置SpringImplicitNamingStrategy
        BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder().build();
        // The dialect and naming strategies are passed as class names for Hibernate to
        // instantiate, while the schema filter provider is passed as an instance. With the
        // physical strategy, a field such as orderItem maps to the column order_item.
        StandardServiceRegistryBuilder ssrBuilder = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
                .applySetting("hibernate.dialect", this.dialect.getName())
                .applySetting("hibernate.implicit_naming_strategy", SpringImplicitNamingStrategy.class.getName())
                .applySetting("hibernate.physical_naming_strategy", CamelCaseToUnderscoresNamingStrategy.class.getName())
                .applySetting("hibernate.hbm2ddl.schema_filter_provider", new CustomSchemaFilterProvider());
        StandardServiceRegistry serviceRegistry = ssrBuilder.build();

        MetadataSources metadataSources = new MetadataSources(serviceRegistry);

        // 加入所有的实体
        for (String entityClassName : entityClassNames) {
            metadataSources.addAnnotatedClassName(entityClassName);
        }

        // Building the metadata binds every registered class, so a name that cannot be loaded or
        // mapped fails at this point.
        MetadataBuilder metadataBuilder = metadataSources.getMetadataBuilder();
        Metadata metadata = metadataBuilder.build();

        SchemaExport export = new SchemaExport();
        // 设置脚本内容输出格式化
        export.setFormat(this.format);
        // 设置脚本文件内容覆盖原内容
        export.setOverrideOutputFileContent();

        // Standard output is always a target, and the script file is added only when outputFile is
        // set.
        EnumSet<TargetType> targetTypes = EnumSet.of(TargetType.STDOUT);
        // 设置输出文件，输出到命令行和文件中
        if (this.outputFile != null) {
            export.setOutputFile(this.outputFile.getAbsolutePath());
            targetTypes.add(TargetType.SCRIPT);
        }

        // BOTH writes drop statements followed by create statements, while CREATE writes only the
        // creates. So when createBeforeDrop is true, the script drops existing objects first.
        SchemaExport.Action action = this.createBeforeDrop ? SchemaExport.Action.BOTH : SchemaExport.Action.CREATE;
        export.execute(targetTypes, action, metadata);
    }

    /**
     * 扫描指定实体包
     */
    private void scanEntity() {
        CustomClassPathScanningCandidateComponentProvider componentProvider = new CustomClassPathScanningCandidateComponentProvider();
        componentProvider.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        componentProvider.addIncludeFilter(new AnnotationTypeFilter(Table.class));

        for (String basePackage : this.entityPackages) {
            // The package is passed in resource-path form, so com.acme.model becomes
            // com/acme/model, and the scanner also searches its subpackages. Each match's class
            // name is taken from its bean definition.
            Set<BeanDefinition> beanDefinitions = componentProvider.findCandidateComponents(basePackage.replace(".", "/"));
            this.entityClassNames.addAll(beanDefinitions.stream()
                    .map(BeanDefinition::getBeanClassName)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * 重定义ClassPathScanningCandidateComponentProvider
     */
    static class CustomClassPathScanningCandidateComponentProvider extends ClassPathScanningCandidateComponentProvider {
        public CustomClassPathScanningCandidateComponentProvider() {
            super(false);
        }

        /**
         * Accepting every match skips the default check for a concrete, independent class, so
         * abstract or nested annotated classes are returned as well.
         */
        @Override
        protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
            return true;
        }
    }

    /**
     * Returns the same filter for create, drop, migrate and validate, so the exclusions apply to
     * every schema action. The shared static instance holds no per-call state.
     */
    static class CustomSchemaFilterProvider implements SchemaFilterProvider {
        private static final SchemaFilter INSTANCE = new CustomSchemaFilter();

        @Override
        public SchemaFilter getCreateFilter() {
            return INSTANCE;
        }

        @Override
        public SchemaFilter getDropFilter() {
            return INSTANCE;
        }

        @Override
        public SchemaFilter getMigrateFilter() {
            return INSTANCE;
        }

        @Override
        public SchemaFilter getValidateFilter() {
            return INSTANCE;
        }
    }

    /**
     * Keeps all namespaces and sequences and leaves out only the tables whose names are in the
     * exclusion set.
     */
    static class CustomSchemaFilter implements SchemaFilter {
        private final Set<String> excludeTableNames = new HashSet<>();

        public CustomSchemaFilter() {
            this.excludeTableNames.add("values_entity");
        }

        @Override
        public boolean includeNamespace(Namespace namespace) {
            return true;
        }

        @Override
        public boolean includeTable(org.hibernate.mapping.Table table) {
            // Uses an exact, case-sensitive match on the table name, so a name that differs in
            // case or prefix is still included.
            return !this.excludeTableNames.contains(table.getName());
        }

        @Override
        public boolean includeSequence(Sequence sequence) {
            return true;
        }
    }
}
