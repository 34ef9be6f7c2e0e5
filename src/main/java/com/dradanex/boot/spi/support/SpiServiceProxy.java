/*
 * Acts as the invocation handler behind a proxy for an SPI interface. On the first call it lazily
 * collects provider instances. On each call after that, an InstanceStrategy picks which instances
 * run, with a fallback to preferred defaults, and the method is invoked on every chosen instance,
 * returning the last result. Calls to methods declared by BaseSpiService instead return all loaded
 * instances. The instance list and defaults are built once, under a lock held on a class shared by
 * all proxies, and published only when they are complete.
 */
package com.dradanex.boot.spi.support;

import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.spi.CloudtSpiProperties;
import com.dradanex.boot.spi.common.BaseSpiService;
import com.dradanex.boot.spi.common.InstanceStrategy;
import com.dradanex.boot.spi.common.InstanceStrategy.InstanceWrapper;
import com.dradanex.boot.spi.common.SpiService;
import com.dradanex.boot.spi.exception.SpiException;
import com.dradanex.boot.spi.registrar.SpiServiceFactory;
import com.dradanex.boot.spi.strategy.DefaultInstanceStrategy;
import com.dradanex.cloudt.common.annotation.context.spi.SpiInstance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.core.annotation.OrderUtils;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class SpiServiceProxy<T> implements InvocationHandler {

    /** 标注在接口上的注解 */
    private final SpiService spiService;
    private final Class<T> spiTarget;
    /**
     * Extra implementation classes from configuration; on load each one is built unless a provider
     * of the same class name was already found.
     */
    private final List<Class<T>> configSpiInstances;
    /**
     * Marked volatile so other threads see the list published at the end of loadInstance; a null
     * or empty value means loading has not yet succeeded.
     */
    private volatile List<InstanceWrapper<T>> instanceList;
    /**
     * Preferred instances, used whenever the strategy chooses none.
     */
    private List<T> instanceDefault;

    private InstanceStrategy instanceStrategy;

    public SpiServiceProxy(
            @Nullable SpiService spiService,
            @Nonnull Class<T> spiTarget,
            @Nullable List<Class<T>> configSpiInstances) {
        this.spiService = spiService;
        this.spiTarget = spiTarget;
        this.configSpiInstances = configSpiInstances;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        //加载SPI的供应商，首次调用时加载而不在初始化时进行
        if (CollectionUtils.isEmpty(instanceList)) {
            loadInstance();
        }

        // Any method declared by BaseSpiService returns the full instance list, without consulting
        // the strategy.
        if (method.getDeclaringClass() == BaseSpiService.class) {
            return instanceList.stream().map(InstanceWrapper::getInstance).collect(Collectors.toList());
        }
        if (instanceStrategy == null) {
            loadStrategy();
        }

        // The strategy receives freshly built wrapper objects rather than the cached ones, while
        // the tag sets stay shared and unmodifiable.
        List<InstanceWrapper<T>> instanceWrapperList = instanceList.stream()
                .map(t -> new InstanceWrapper<>(t.getInstance(), t.isConfigFile(), t.getOrder(), t.getTags()))
                .collect(Collectors.toList());

        // 使用策略选择实例
        List<T> instances = instanceStrategy.choose(instanceWrapperList);
        // 如果实例策略没有选择实例，使用默认首选项
        if (CollectionUtils.isEmpty(instances)) {
            // If the strategy returns null or an empty list, the defaults are used, for example
            // the single @Primary provider.
            instances = instanceDefault;
        }

        // When there are no defaults either, this throws only if the annotation requests it;
        // otherwise the call returns null.
        if (instances.isEmpty()) {
            if (spiService != null && spiService.throwExceptionOnNoInstance()) {
                throw new SpiException("执行失败，" + spiTarget.getName() + "无有效实例");
            } else {
                return null;
            }
        }

        Object result = null;
        // Every chosen instance is called in order and only the last result is kept, so instances
        // returning "a" and then "b" yield "b". InvocationTargetException is unwrapped so that
        // callers see the provider's own exception.
        for (Object instance : instances) {
            try {
                result = method.invoke(instance, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        return result;
    }

    /**
     * 加载实例
     */
    private void loadInstance() {
        // The lock is on SpiServiceFactory.class, so loading is serialized across all proxies; the
        // recheck stops a second thread from rebuilding the list.
        synchronized (SpiServiceFactory.class) {
            if (!CollectionUtils.isEmpty(instanceList)) {
                return;
            }
            // Results are collected in local lists and assigned to the fields only after
            // validation, so no thread sees a partial list.
            List<InstanceWrapper<T>> instanceList = new ArrayList<>(8);
            List<T> instanceDefault = new ArrayList<>(8);

            // 已加载的实例类名
            Set<String> existsInstances = new HashSet<>(8);
            Set<String> primaryClassNames = obtainPrimaryClassName();

            for (ProviderWrapper t : ProviderInstanceHolder.findProvider(spiTarget, false)) {
                // Providers that implement BaseSpiService are not treated as instances.
                if (t.getProvider() instanceof BaseSpiService) {
                    continue;
                }

                InstanceWrapper<T> instanceWrapper = toInstanceWrapper((T) t.getProvider(), false, t.getOrder());
                instanceList.add(instanceWrapper);
                // The class name is recorded so that a config entry for the same class is skipped
                // later.
                existsInstances.add(t.getClazz().getName());

                // 供应商自身标注为首选
                if (t.isPrimary()) {
                    instanceDefault.add(instanceWrapper.getInstance());
                } else if (primaryClassNames.contains(t.getClazz().getName())) {
                    // 注解中配置的首选类
                    instanceDefault.add(instanceWrapper.getInstance());
                }
            }

            // configSpiInstances
            if (configSpiInstances != null) {
                // A config class gets the configFile flag, and its order comes from its order
                // annotation, defaulting to 0.
                for (Class<T> clazz : configSpiInstances) {
                    String className = clazz.getName();
                    if (existsInstances.contains(className)) {
                        continue;
                    }

                    // 创建实例
                    InstanceWrapper<T> instanceWrapper = toInstanceWrapper(
                            buildInstance(clazz), true, OrderUtils.getOrder(clazz, 0));
                    instanceList.add(instanceWrapper);
                    existsInstances.add(className);
                    if (primaryClassNames.contains(className)) {
                        instanceDefault.add(instanceWrapper.getInstance());
                    }
                }
            }

            // 进行数据校验
            Assert.state(!instanceList.isEmpty(), "未找到" + spiTarget.getName() + "存在有效实例");
            if (spiService != null) {
                // primaryRequired demands at least one default, and primaryUnique allows at most
                // one.
                if (spiService.primaryRequired()) {
                    Assert.state(!instanceDefault.isEmpty(), spiTarget.getName() + "未发现默认实例");
                }
                if (spiService.primaryUnique()) {
                    Assert.state(instanceDefault.size() <= 1, spiTarget.getName() + "发现多个默认实例");
                }
            }
            this.instanceDefault = instanceDefault;
            this.instanceList = instanceList;
        }
    }

    /**
     * An available Spring bean is preferred. Otherwise the public no-argument constructor is used
     * and the new instance is autowired; any constructor failure is reported as a missing
     * no-argument constructor.
     */
    private T buildInstance(Class<T> instanceClass) {
        // 读取spring中是否有
        T bean = SpringContextHolder.getObjectProvider(instanceClass).getIfAvailable();
        if (bean != null) {
            return bean;
        }

        // 手动创建实例
        T instance = null;
        try {
            instance = instanceClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(instanceClass.getName() + "缺少一个无参构造方法");
        }

        // 装配依赖关系
        SpringContextHolder.autowireBean(instance);
        return instance;
    }

    private InstanceWrapper<T> toInstanceWrapper(T provider, boolean configFile, int order) {
        Set<String> tags = new HashSet<>();
        SpiInstance spiInstance = SpiUtil.obtainAnnotationSingle(provider.getClass(), SpiInstance.class);
        if (spiInstance != null && ArrayUtil.isNotEmpty(spiInstance.tags())) {
            tags.addAll(Arrays.asList(spiInstance.tags()));
        }
        return new InstanceWrapper<>(provider, configFile, order, Collections.unmodifiableSet(tags));
    }

    /**
     * 加载相关策略
     */
    private void loadStrategy()
            throws NoSuchMethodException, InvocationTargetException, InstantiationException,
            IllegalAccessException, ClassNotFoundException
    {
        // Without an annotation, the strategy class named in CloudtSpiProperties is created
        // reflectively through its no-argument constructor; if no name is set,
        // DefaultInstanceStrategy is used.
        if (spiService == null) {
            String defaultInstanceStrategy = SpringContextHolder.getBean(CloudtSpiProperties.class).getDefaultInstanceStrategy();
            if (StringUtils.hasText(defaultInstanceStrategy)) {
                this.instanceStrategy = (InstanceStrategy) (Class.forName(defaultInstanceStrategy).getDeclaredConstructor().newInstance());
            } else {
                this.instanceStrategy = new DefaultInstanceStrategy();
            }
            return;
        }

        // A strategy bean name takes precedence over the strategy class given in the annotation.
        if (StringUtils.hasText(spiService.instanceStrategyName())) {
            // 找到bean中的实例
            this.instanceStrategy = SpringContextHolder.getBean(spiService.instanceStrategyName(), InstanceStrategy.class);
        } else {
            // 实例化获取
            this.instanceStrategy = spiService.instanceStrategy().getDeclaredConstructor().newInstance();
        }
    }

    /**
     * Merges the preferred names given as strings with the names of the preferred classes; the
     * result is empty when there is no annotation.
     */
    private Set<String> obtainPrimaryClassName() {
        if (spiService == null) {
            return Collections.emptySet();
        }
        Set<String> classNames = new HashSet<>(8);
        if (ArrayUtil.isNotEmpty(spiService.primary())) {
            classNames.addAll(Arrays.asList(spiService.primary()));
        }

        if (ArrayUtil.isNotEmpty(spiService.primaryClass())) {
            for (Class<?> clazz : spiService.primaryClass()) {
                classNames.add(clazz.getName());
            }
        }
        return classNames;
    }
}
