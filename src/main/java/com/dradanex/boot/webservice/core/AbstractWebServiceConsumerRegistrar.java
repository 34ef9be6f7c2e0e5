/*
 * Finds interfaces marked with WebServiceConsumer in the configured packages and registers one
 * bean per interface, whose object is a client built by createConsumer, which is left to
 * subclasses. Spring calls setEnvironment first, then postProcessBeanDefinitionRegistry. That
 * method lazily binds the settings from that environment, scans each package, derives a bean name,
 * asks createConsumer for the client and wraps it in a ConsumerFactoryBean definition.
 * postProcessBeanFactory runs afterwards and only stores the factory. Subclasses may use
 * resolveAddress to map an address key to a configured address.
 */
package com.dradanex.boot.webservice.core;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.webservice.WebServiceProperties;
import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.env.Environment;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.lang.NonNull;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 说明：扫描客户端接口并注册WebService客户端Bean
 */
public abstract class AbstractWebServiceConsumerRegistrar
        implements WebServiceConsumerFactory, BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private static final Logger log = LogManager.getLogger(AbstractWebServiceConsumerRegistrar.class);

    protected ConfigurableListableBeanFactory beanFactory;
    protected Environment environment;
    private WebServiceProperties properties;


    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {

        // An absent or empty package set ends processing, so no client beans are registered.
        Set<String> consumerPackages = getProperties().getConsumerPackages();
        if (CollectionUtils.isEmpty(consumerPackages)) {
            return;
        }

        Set<BeanDefinition> definitions = findConsumerDefinitions(consumerPackages);
        Iterator<BeanDefinition> iterator = definitions.iterator();
        BeanDefinition definition;
        while (iterator.hasNext()) {
            definition = iterator.next();
            Object proxy = null;
            String beanName = null;
            Class<?> interfaceClass;
            try {
                // Scanned definitions carry only class metadata read without loading the class, so
                // it is loaded here to read its annotation. A class that cannot be loaded aborts
                // registration through an unchecked exception.
                interfaceClass = Class.forName(definition.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            WebServiceConsumer serviceConsumerAnnotation = interfaceClass.getAnnotation(WebServiceConsumer.class);

            beanName = resolveBeanName(definition, serviceConsumerAnnotation);
            // The client is built now, while definitions are still being registered and before any
            // bean is created. It is then handed to the factory bean as a ready object instead of
            // being created by the container.
            proxy = createConsumer(interfaceClass, beanName, serviceConsumerAnnotation);
            BeanDefinition beanDefinition = createFactoryBeanDefinition(interfaceClass, proxy);
            registry.registerBeanDefinition(beanName, beanDefinition);

            log.info("注册WebService客户端Bean：{}, 服务接口：{}", beanName, interfaceClass.getName());
        }
    }

    /**
     * Binds once from the environment and caches the result. If nothing is bound under the prefix,
     * the field stays null, so binding is retried on the next call and null is returned.
     */
    protected WebServiceProperties getProperties() {
        if (properties == null) {
            BindResult<WebServiceProperties> result = Binder.get(environment)
                    .bind(WebServiceProperties.CONFIG_PREFIX, WebServiceProperties.class);
            if (result.isBound()) {
                properties = result.get();
            }
        }
        return properties;
    }

    /**
     * Walks the configured entries in order and returns the address of the first whose key matches
     * addressKey by CharSequenceUtil.equals, or null when none match.
     */
    protected String resolveAddress(String addressKey) {
        for (WebServiceProperties.ConsumerAddress consumerAddress : getProperties().getConsumerAddresses()) {
            if (CharSequenceUtil.equals(addressKey, consumerAddress.getAddressKey())) {
                return consumerAddress.getAddress();
            }
        }

        return null;
    }

    /**
     * Switches the definition's class to ConsumerFactoryBean, with the interface and the client as
     * its two constructor arguments in that order. The container then exposes getObject's result
     * under the bean name and reports the interface as its type, so by-type injection of the
     * interface finds it.
     */
    private BeanDefinition createFactoryBeanDefinition(Class<?> interFaceType, Object proxyObj) {
        GenericBeanDefinition definition = (GenericBeanDefinition) BeanDefinitionBuilder
                .genericBeanDefinition(interFaceType).getRawBeanDefinition();
        definition.setBeanClass(ConsumerFactoryBean.class);
        definition.getConstructorArgumentValues().addGenericArgumentValue(interFaceType);
        definition.getConstructorArgumentValues().addGenericArgumentValue(proxyObj);
        definition.setAutowireMode(GenericBeanDefinition.AUTOWIRE_BY_TYPE);
        return definition;
    }

    /**
     * Uses the annotation's beanName when it has non-whitespace text. Otherwise it appends WsProxy
     * to the fully qualified class name, e.g. com.example.OrderApi becomes
     * com.example.OrderApiWsProxy.
     */
    private String resolveBeanName(BeanDefinition definition, WebServiceConsumer serviceConsumerAnnotation) {
        String beanName;
        if (StringUtils.hasText(serviceConsumerAnnotation.beanName())) {
            beanName = serviceConsumerAnnotation.beanName();
        } else {
            beanName = definition.getBeanClassName() + "WsProxy";
        }
        return beanName;
    }


    /**
     * Each package name is turned into a path by replacing dots with slashes and scanned with its
     * subpackages. Results from all packages are merged into one hash set, whose iteration order
     * then sets the registration order.
     */
    private Set<BeanDefinition> findConsumerDefinitions(Set<String> consumerPackages) {
        Set<BeanDefinition> definitions = new HashSet<>();
        ConsumerScanner scanner = new ConsumerScanner();
        scanner.addIncludeFilter(new AnnotationTypeFilter(WebServiceConsumer.class));
        for (String consumerPackage : consumerPackages) {
            definitions.addAll(scanner.findCandidateComponents(consumerPackage.replace(".", "/")));
        }
        return definitions;
    }

    /**
     * 扫描客户端类
     */
    static class ConsumerScanner extends ClassPathScanningCandidateComponentProvider {
        /**
         * Passing false turns off the default component filters, so only the WebServiceConsumer
         * filter added in findConsumerDefinitions selects classes.
         */
        public ConsumerScanner() {
            super(false);
        }

        @Override
        protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
            return true;
        }
    }

    /**
     * 客户端FactoryBean
     *
     * @param <T> 接口类型
     */
    static class ConsumerFactoryBean<T> implements FactoryBean<T> {
        private final Class<T> type;
        private final Object instance;

        public ConsumerFactoryBean(Class<T> type, Object instance) {
            this.type = type;
            this.instance = instance;
        }

        @Override
        public T getObject() throws Exception {
            return (T) instance;
        }

        @Override
        public Class<?> getObjectType() {
            return type;
        }
    }
}
