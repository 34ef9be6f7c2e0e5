/*
 * Builds a Spring factory bean that supplies an SPI interface as a JDK dynamic proxy. The
 * constructor reads the interface's BaseSpiService type argument and uses it as the key for
 * picking the configured implementation classes out of the supplied map. getObject then hands that
 * class, those implementations and the annotation to an SpiServiceProxy handler.
 */
package com.dradanex.boot.spi.registrar;

import com.dradanex.boot.spi.common.BaseSpiService;
import com.dradanex.boot.spi.common.SpiService;
import com.dradanex.boot.spi.support.SpiServiceProxy;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.util.Assert;

/**
 * SPI服务接口工厂.
 *
 */
public class SpiServiceFactory<T extends BaseSpiService<T>> implements FactoryBean<T> {

    private final Class<T> spiService;
    private final SpiService spiServiceAnnotation;
    private final Class<?> spiClass;
    private final List<Class<?>> configSpiInstances;

    public SpiServiceFactory(Class<T> spiService, SpiService spiServiceAnnotation, Map<Class<?>, List<Class<?>>> spiInstances) {
        this.spiService = spiService;
        this.spiServiceAnnotation = spiServiceAnnotation;
        // This must run before the next line, because spiClass is the lookup key there; a class
        // with no map entry gets an empty list.
        this.spiClass = obtainTargetSpiClass();
        this.configSpiInstances = spiInstances.getOrDefault(this.spiClass, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getObject() throws Exception {
        // Each call creates a new proxy that implements only spiService and is defined in that
        // interface's class loader.
        return (T) Proxy.newProxyInstance(spiService.getClassLoader(), new Class[]{spiService},
                new SpiServiceProxy(spiServiceAnnotation, spiClass, configSpiInstances));
    }

    @Override
    public Class<?> getObjectType() {
        return spiService;
    }

    private Class<?> obtainTargetSpiClass() {
        Type[] types = spiService.getGenericInterfaces();
        Assert.notEmpty(types, "未获取到" + spiService.getName() + "继承的接口");

        final Type baseSpiInterface = BaseSpiService.class;
        for (Type type : types) {
            // Only directly declared interfaces are checked, so extending BaseSpiService through
            // another interface ends in the exception below.
            if (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != baseSpiInterface) {
                continue;
            }
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            if (typeArguments != null && typeArguments.length > 0) {
                // For an interface declaring BaseSpiService<X>, this returns X; a type argument
                // that is not a plain class throws ClassCastException.
                return (Class<?>) typeArguments[0];
            }
            throw new IllegalStateException(spiService.getName() + "的" + BaseSpiService.class.getSimpleName() + "未指定SPI接口类型");
        }
        throw new IllegalStateException(spiService.getName() + "未继承" + BaseSpiService.class.getSimpleName());
    }
}
