/*
 * Registers one Spring bean per class or interface annotated with WebServiceConsumer found under
 * the configured consumer packages, before ordinary beans are created. Settings are bound lazily
 * from the stored environment under the WebServiceProperties prefix, so setEnvironment must run
 * before postProcessBeanDefinitionRegistry. Each scanned type is loaded and handed to the
 * buildConsumer hook, and the returned object is wrapped in a definition that
 * ServiceConsumerFactory serves under the chosen bean name. Subclasses can call getConfigAddress
 * to look up endpoint addresses by key.
 */
package com.dradanex.boot.webservice.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.webservice.WebServiceProperties;
import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import java.util.HashSet;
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

public abstract class AbstractServiceConsumerConfig implements ServiceConsumerConfig, EnvironmentAware, BeanDefinitionRegistryPostProcessor {
    private static final Logger log = LogManager.getLogger(AbstractServiceConsumerConfig.class);
    /**
     * Set only in postProcessBeanFactory, which Spring calls after
     * postProcessBeanDefinitionRegistry, so it is still null while consumers are being registered.
     */
    protected ConfigurableListableBeanFactory beanFactory;

    protected Environment environment;

    /**
     * Caches the bound settings; it stays null when nothing is bound under the prefix, so
     * getProperties retries the binding on each call.
     */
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
        // If the properties are missing or the package set is empty, registration ends without
        // adding any bean.
        final Set<String> consumerPackages = getProperties() == null ? null : getProperties().getConsumerPackages();
        if (CollectionUtils.isEmpty(consumerPackages)) {
            return;
        }
        final Set<BeanDefinition> definitions = scanConsumer(consumerPackages);
        for (BeanDefinition definition : definitions) {
            Class<?> serviceClass = null;
            try {
                // Scanned definitions carry only the class name, so the class is loaded here; a
                // failure is rethrown unchecked and aborts context startup.
                serviceClass = Class.forName(definition.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            final WebServiceConsumer consumer = serviceClass.getAnnotation(WebServiceConsumer.class);
            String beanName = generateBeanName(definition, consumer);
            Object bean = buildConsumer(serviceClass, beanName, consumer);
            // One definition per bean name, so two consumers that resolve to the same name collide
            // in the registry.
            registry.registerBeanDefinition(beanName, buildBeanDefinition(serviceClass, bean));
            log.info("注册WebService客户端Bean：{}, 服务接口：{}", beanName, serviceClass.getName());
        }
    }

    protected WebServiceProperties getProperties() {
        if (properties == null) {
            BindResult<WebServiceProperties> bindResult = Binder.get(environment).bind(WebServiceProperties.CONFIG_PREFIX, WebServiceProperties.class);
            if (bindResult.isBound()) {
                properties = bindResult.get();
            }
        }
        return properties;
    }

    protected String getConfigAddress(String addressKey) {
        // Linear scan that returns the first entry whose key matches; null when no key matches.
        for (WebServiceProperties.ConsumerAddress consumerAddress : getProperties().getConsumerAddresses()) {
            if (CharSequenceUtil.equals(addressKey, consumerAddress.getAddressKey())) {
                return consumerAddress.getAddress();
            }
        }
        return null;
    }

    private BeanDefinition buildBeanDefinition(Class<?> serviceClass, Object bean) {
        // The builder starts from the service class, but the bean class is then replaced by
        // ServiceConsumerFactory. The container therefore builds the factory with (serviceClass,
        // bean) as constructor arguments and exposes the prebuilt object under the bean name.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(serviceClass);
        GenericBeanDefinition beanDefinition = (GenericBeanDefinition) builder.getRawBeanDefinition();
        beanDefinition.setBeanClass(ServiceConsumerFactory.class);
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(serviceClass);
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(bean);
        beanDefinition.setAutowireMode(GenericBeanDefinition.AUTOWIRE_BY_TYPE);
        return beanDefinition;
    }

    private String generateBeanName(BeanDefinition beanDefinition, WebServiceConsumer consumer) {
        if (StringUtils.hasText(consumer.beanName())) {
            return consumer.beanName();
        }
        // With no explicit name, the fully qualified class name gets a suffix, for example
        // com.acme.OrderService becomes com.acme.OrderServiceWsProxy.
        return beanDefinition.getBeanClassName() + "WsProxy";
    }

    private Set<BeanDefinition> scanConsumer(Set<String> basePackages) {
        Set<BeanDefinition> consumers = new HashSet<>();
        CustomClassPathScanningCandidateComponentProvider componentProvider = new CustomClassPathScanningCandidateComponentProvider();
        componentProvider.addIncludeFilter(new AnnotationTypeFilter(WebServiceConsumer.class));
        for (String basePackage : basePackages) {
            // Dots become slashes, so com.acme.ws is searched as com/acme/ws in the provider's
            // classpath pattern; results from all packages are merged into one set.
            Set<BeanDefinition> beanDefinitions = componentProvider.findCandidateComponents(basePackage.replace(".", "/"));
            consumers.addAll(beanDefinitions);
        }
        return consumers;
    }

    // 接受所有匹配过滤器的类型（包括接口）作为候选组件
    static class CustomClassPathScanningCandidateComponentProvider extends ClassPathScanningCandidateComponentProvider {
        public CustomClassPathScanningCandidateComponentProvider() {
            // Passing false turns off the default component filters, so only the
            // WebServiceConsumer filter added in scanConsumer selects types.
            super(false);
        }

        @Override
        protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
            // Accepts every type the filters match, including interfaces and abstract classes that
            // the default check rejects.
            return true;
        }
    }

    /**
     * 服务消费者工厂类
     * @param <T> 服务类型
     */
    static class ServiceConsumerFactory<T> implements FactoryBean<T> {
        private final Class<T> serviceType;
        private final Object proxy;

        public ServiceConsumerFactory(Class<T> serviceType, Object proxy) {
            this.serviceType = serviceType;
            this.proxy = proxy;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getObject() throws Exception {
            // Returns the same prebuilt object on every call; getObjectType reports the service
            // type, so injection by that type resolves to this bean.
            return (T) proxy;
        }

        @Override
        public Class<?> getObjectType() {
            return serviceType;
        }
    }
}
