/*
 * Finds every interface that extends BaseSpiService in the configured packages, or else in the
 * auto-configuration packages, and registers one bean for each. The bean's class is
 * SpiServiceFactory, built from the interface, its SpiService annotation and the implementation
 * map read from a classpath properties file. Spring must have called setBeanFactory and
 * setEnvironment before registerBeanDefinitions, because obtainScanPackages reads both fields. The
 * nested provider and filter limit classpath scanning to interfaces.
 */
package com.dradanex.boot.spi.registrar;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.spi.common.BaseSpiService;
import com.dradanex.boot.spi.common.SpiService;
import com.dradanex.cloudt.context.util.PropertiesUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

/**
 * SPI服务接口注册.
 * <p>
 * 自动注册以下接口的动态代理类：
 * <ul>
 *     <li>继承 {@link BaseSpiService} 的接口类</li>
 * </ul>
 *
 */
public class SpiServiceRegistrar implements ImportBeanDefinitionRegistrar, BeanFactoryAware, EnvironmentAware {

    private static final Logger logger = CloudtBootLoggerFactory.SPI.getLogger(SpiServiceRegistrar.class);

    /**
     * Classpath resource read by loadSpiProperties: each key is an SPI interface class name and
     * each value is a list of implementation class names.
     */
    private static final String PROPERTIES = "META-INF/CloudtSpi.properties";

    private BeanFactory beanFactory;

    private Environment environment;

    @Override
    public void setBeanFactory(@Nonnull BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public void setEnvironment(@Nonnull Environment environment) {
        this.environment = environment;
    }

    /**
     * Resolves the packages, scans them, then loads, names and registers each interface found. An
     * empty package set logs a warning and registers nothing, and a class that cannot be loaded
     * stops registration with a RuntimeException.
     */
    @Override
    public void registerBeanDefinitions(@Nonnull AnnotationMetadata importingClassMetadata,
                                        @Nonnull BeanDefinitionRegistry registry,
                                        @Nullable BeanNameGenerator importBeanNameGenerator) {
        Set<String> packages = obtainScanPackages();
        if(packages.isEmpty()){
            logger.warn("未发现有效的SPI服务接口的有效包路径");
            return;
        }
        Set<BeanDefinition> definitions = scanBeanDefinition(packages);
        for(BeanDefinition definition: definitions){
            Class<?> serviceClass = null;
            try {
                serviceClass = Class.forName(definition.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // 获取SPI服务注解
            SpiService spiService = serviceClass.getAnnotation(SpiService.class);
            // 生成Bean名称
            String beanName = generateBeanName(definition, spiService);
            // 注册Bean定义
            registry.registerBeanDefinition(beanName, buildBeanDefinition(serviceClass, spiService));
            logger.info("注册SpiService：{}", serviceClass.getName());
        }
    }

    @Override
    public void registerBeanDefinitions(@Nonnull AnnotationMetadata importingClassMetadata, @Nonnull BeanDefinitionRegistry registry) {
        // The name generator is passed as null, which is harmless because the three-argument
        // method never reads it.
        registerBeanDefinitions(importingClassMetadata, registry, null);
    }

    /**
     * Starts from a definition for the interface, then swaps the bean class to SpiServiceFactory.
     * The container therefore builds the factory from three generic constructor arguments in this
     * order: interface, annotation and implementation map. loadSpiProperties is called once for
     * each registered interface.
     */
    private BeanDefinition buildBeanDefinition(Class<?> serviceClass, SpiService spiService) {
        GenericBeanDefinition beanDefinition = (GenericBeanDefinition) BeanDefinitionBuilder.genericBeanDefinition(serviceClass).getRawBeanDefinition();
        beanDefinition.setBeanClass(SpiServiceFactory.class);
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(serviceClass);
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(spiService);
        Map<Class<?>, List<Class<?>>> spiInstances = loadSpiProperties();
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(spiInstances);
        // Autowiring by type lets the container fill the factory's bean-typed properties without
        // explicit references.
        beanDefinition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
        return beanDefinition;
    }

    /**
     * Without a non-blank beanName, an interface com.x.OrderApi becomes
     * "com.x.OrderApiSpiService".
     */
    private String generateBeanName(BeanDefinition beanDefinition, SpiService spiService) {
        if (spiService != null && StringUtils.hasText(spiService.beanName())) {
            return spiService.beanName();
        }
        return beanDefinition.getBeanClassName() + "SpiService";
    }

    /**
     * Merges the candidates from all packages into one set. The dots in each package are replaced
     * with slashes, so "com.dradanex.app" is scanned as "com/dradanex/app".
     */
    private Set<BeanDefinition> scanBeanDefinition(Set<String> basePackages) {
        Set<BeanDefinition> consumers = new HashSet<>();
        CustomClassPathScanningCandidateComponentProvider componentProvider = new CustomClassPathScanningCandidateComponentProvider();
        componentProvider.addIncludeFilter(new CustomTypeFilter(BaseSpiService.class));
        for(String basePackage: basePackages){
            Set<BeanDefinition> beanDefinitions = componentProvider
                    .findCandidateComponents(basePackage.replace(".", "/"));
            consumers.addAll(beanDefinitions);
        }
        return consumers;
    }

    /**
     * A non-blank property wins and is split on commas, with empty entries dropped. For example,
     * "a.b,,c.d" yields {a.b, c.d}. Entries are not trimmed, so " c.d" keeps its leading space.
     * Otherwise the packages recorded by auto-configuration are used, or an empty set if none were
     * recorded.
     */
    private Set<String> obtainScanPackages() {
        String packages = environment.getProperty("elitesland.spi.scan-spi-service-packages", "");
        if(StringUtils.hasText(packages)) {
            return Arrays.stream(packages.split(","))
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toSet());
        }
        if (!AutoConfigurationPackages.has(beanFactory)) {
            return Collections.emptySet();
        }
        return new HashSet<>(AutoConfigurationPackages.get(beanFactory));
    }

    /**
     * Resolves names with this class's loader and skips blank implementation names. For example,
     * key com.x.Api with values [com.x.ImplA, ""] gives {Api.class: [ImplA.class]}. A key whose
     * list ends up empty is left out. A missing interface or implementation class throws
     * IllegalStateException.
     */
    private Map<Class<?>, List<Class<?>>> loadSpiProperties() {
        Map<String, List<String>> properties = PropertiesUtil.loadResourceProperties(PROPERTIES,null);
        if (properties.isEmpty()) {
            return Collections.emptyMap();
        }
        final ClassLoader classLoader = this.getClass().getClassLoader();
        final Map<Class<?>, List<Class<?>>> configInstances = new HashMap<>(128);
        try {
            for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
                Class<?> spi = classLoader.loadClass(entry.getKey());
                List<Class<?>> instances = entry.getValue()
                        .stream()
                        .filter(StringUtils::hasText)
                        .map(t -> {
                            try {
                                return classLoader.loadClass(t);
                            } catch (ClassNotFoundException e) {
                                throw new IllegalStateException("加载SPI["+entry.getKey()+"]实现" + t + "异常：", e);
                            }
                        })
                        .collect(Collectors.toList());
                if (!instances.isEmpty()) {
                    configInstances.put(spi, instances);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("加载SPI实现异常：", e);
        }
        return configInstances;
    }

    /**
     * Turning off the default filters means only the filters added later decide what matches.
     */
    static class CustomClassPathScanningCandidateComponentProvider extends ClassPathScanningCandidateComponentProvider {
        public CustomClassPathScanningCandidateComponentProvider() {
            super(false);
        }

        /**
         * The base check accepts only independent concrete classes, or abstract ones with lookup
         * methods, so it would reject every interface; returning true leaves the decision to
         * CustomTypeFilter.
         */
        @Override
        protected boolean isCandidateComponent(@Nonnull AnnotatedBeanDefinition beanDefinition) {
            return true;
        }
    }

    static class CustomTypeFilter extends AssignableTypeFilter {
        /**
         * Create a new {@link AssignableTypeFilter} for the given type.
         *
         * @param targetType the type to match
         */
        public CustomTypeFilter(Class<?> targetType) {
            super(targetType);
        }

        /**
         * Accepts only interfaces other than the target type itself that are assignable to it,
         * directly or through other interfaces. Implementing classes and BaseSpiService itself are
         * therefore never registered.
         */
        @Override
        public boolean match(MetadataReader metadataReader, @Nonnull MetadataReaderFactory metadataReaderFactory) throws IOException {
            return metadataReader.getClassMetadata().isInterface()
                    && !metadataReader.getClassMetadata().getClassName().equals(getTargetType().getName())
                    && super.match(metadataReader, metadataReaderFactory);
        }
    }
}
