/*
 * Static helpers that reach the registries of the running DubboBootstrap and query Nacos through
 * the first NacosRegistry among them. The lookups chain: getRegistries feeds getRegistryOfNacos,
 * which feeds getNacosNamingServiceWrapper, which queryNacosInstance uses and
 * queryNacosInstanceForApplication groups. Each query builds a fresh naming service from the
 * registry URL and shuts it down afterwards. The getInstanceOfSpecial overloads build a Dubbo
 * reference that targets one chosen instance directly rather than going through the registry.
 */
package com.dradanex.boot.dubbo.util;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.config.bootstrap.builders.ReferenceBuilder;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.nacos.NacosNamingServiceWrapper;
import org.apache.dubbo.registry.nacos.NacosRegistry;
import org.apache.dubbo.registry.nacos.util.NacosNamingServiceUtils;
import org.apache.dubbo.registry.support.RegistryManager;
import org.slf4j.Logger;

/**
 * Dubbo服务注册中心工具
 * 集合Dubbo和Nacos两种的注册中心功能
 */
public abstract class DubboNacosHolder {

    private static final Logger logger = CloudtBootLoggerFactory.RPC_DUBBO.getLogger(DubboNacosHolder.class);


    /**
     * 获取注册中心配置信息
     */
    public static List<RegistryConfig> getRegistryConfig() {
        DubboBootstrap dubboBootstrap = DubboBootstrap.getInstance();
        // Returned as a new list, so callers can modify it without changing the config manager's
        // collection.
        return new ArrayList<>(dubboBootstrap.getConfigManager().getRegistries());
    }

    /**
     * 获取注册客户端信息
     */
    public static List<Registry> getRegistries() {
        DubboBootstrap dubboBootstrap = DubboBootstrap.getInstance();
        RegistryManager registryManager = RegistryManager.getInstance(dubboBootstrap.getApplicationModel());
        return new ArrayList<>(registryManager.getRegistries());
    }

    /**
     * 获取Nacos客户端
     */
    public static NacosRegistry getRegistryOfNacos() {
        List<Registry> registries = getRegistries();
        // An empty registry list gives null, the same result as finding no Nacos registry.
        if (registries.isEmpty()) {
            return null;
        }

        // If several Nacos registries exist, only the first in iteration order is returned.
        for (Registry registry : registries) {
            if (registry instanceof NacosRegistry) {
                return (NacosRegistry) registry;
            }
        }

        return null;
    }

    public static NacosNamingServiceWrapper getNacosNamingServiceWrapper() {
        NacosRegistry registry = getRegistryOfNacos();
        if (registry == null) {
            logger.warn("未获取到NacosRegistry");
            return null;
        }
        URL registryUrl = registry.getUrl();
        // A new naming service is created on every call; the caller owns it and must shut it down,
        // as queryNacosInstance does.
        return NacosNamingServiceUtils.createNamingService(registryUrl);
    }

    public static String buildServiceName(String category, Class<?> serviceInterface, String version) {
        // Example: category "providers", interface com.x.Foo and a null version give
        // "providers:com.x.Foo::". A blank category fails the hutool Assert, which throws
        // IllegalArgumentException.
        return Assert.notBlank(category) + ":" + serviceInterface.getName() + ":" + CharSequenceUtil.blankToDefault(version, "") + ":";
    }

    public static List<Instance> queryNacosInstance(String serviceName, String group) throws NacosException {
        if (CharSequenceUtil.isBlank(group)) {
            // A blank group falls back to the dubbo.registry.group property, or to "DEFAULT_GROUP"
            // when that property is not set.
            group = SpringContextHolder.getProperty("dubbo.registry.group", "DEFAULT_GROUP");
        }
        NacosNamingServiceWrapper nacosNamingServiceWrapper = getNacosNamingServiceWrapper();
        if (nacosNamingServiceWrapper == null) {
            logger.warn("未获取到NacosNamingServiceWrapper");
            return Collections.emptyList();
        }
        try {
            return nacosNamingServiceWrapper.getAllInstances(serviceName, group);
        } finally {
            // Shutdown sits in finally so the per-call wrapper is released even when
            // getAllInstances throws NacosException.
            nacosNamingServiceWrapper.shutdown();
        }
    }

    public static Map<String, List<Instance>> queryNacosInstanceForApplication(String serviceName, String group) throws NacosException {
        List<Instance> instances = queryNacosInstance(serviceName, group);
        if (instances.isEmpty()) {
            return Collections.emptyMap();
        }
        // Groups instances by their "application" metadata value. Example: two instances tagged
        // order plus one with no tag give {order=[2 instances], unknown=[1 instance]}.
        return instances.stream()
                .collect(Collectors.groupingBy(
                        t -> t.getMetadata().getOrDefault("application", "unknown")
                ));
    }

    public static <T> T getInstanceOfSpecial(Class<T> serviceInterface, String version, Instance instance) {
        // Passes a null timeout, so this overload never calls the timeout setter below.
        return getInstanceOfSpecial(serviceInterface, version, instance, null);
    }

    public static <T> T getInstanceOfSpecial(Class<T> serviceInterface, String version, Instance instance, Integer timeout) {
        ReferenceBuilder<T> referenceBuilder = ReferenceBuilder.<T>newBuilder()
                .interfaceClass(serviceInterface)
                .version(version)
                .timeout(timeout)
                .url("dubbo://" + instance.getIp() + ":" + instance.getPort());
        if (timeout != null) {
            referenceBuilder.timeout(timeout);
        }

        // Each call builds a new reference configuration and returns its proxy, so callers should
        // keep the result rather than call this repeatedly.
        return referenceBuilder.build().get();
    }
}
