/*
 * Spring post-processor that, after each bean initialises, swaps any Targeter that is not a
 * CloudtTargeter for a TargeterProxy wrapping it, giving each proxy the same service set and
 * properties passed at construction.
 */
package com.dradanex.boot.openfeign.config;

import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.openfeign.Targeter;
import org.springframework.lang.NonNull;

/**
 * Wraps every Targeter bean that is not a CloudtTargeter in a TargeterProxy.
 */
class OpenFeignBeanPostProcessor implements BeanPostProcessor {

    private final Set<String> proxyServices;
    private final CloudtOpenFeignProperties properties;

    public OpenFeignBeanPostProcessor(Set<String> proxyServices, CloudtOpenFeignProperties properties) {
        this.proxyServices = proxyServices;
        this.properties = properties;
    }

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) throws BeansException {
        // CloudtTargeter beans are excluded here, so they are returned unwrapped.
        if(bean instanceof Targeter && !(bean instanceof CloudtTargeter)) {
            return new TargeterProxy((Targeter) bean,proxyServices, properties);
        } else {
            // Spring's default implementation returns the bean unchanged.
            return BeanPostProcessor.super.postProcessAfterInitialization(bean, beanName);
        }
    }
}
