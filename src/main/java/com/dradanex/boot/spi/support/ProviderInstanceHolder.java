/*
 * Finds and caches the implementations of an SPI interface by combining java.util.ServiceLoader
 * results with Spring beans of the same type. Every lookup goes through findProvider. It returns
 * the cached list only when reload is not requested and a Spring bean was recorded for that type;
 * otherwise it calls load again and overwrites the cache. load wraps each implementation, flags at
 * most one primary from the type's @Spi annotation, then sorts by descending order. The public
 * methods return either every provider or a single one, preferring the primary.
 */
package com.dradanex.boot.spi.support;

import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.spi.common.BaseSpiService;
import com.dradanex.cloudt.common.annotation.context.spi.Spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

public final class ProviderInstanceHolder {
    /**
     * Both maps are keyed by the interface's fully qualified name; the second is set to true only
     * when load added at least one Spring bean for that name.
     */
    private static final Map<String, List<ProviderWrapper<?>>> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> CACHE_SPRING_LOAD = new ConcurrentHashMap<>();

    private ProviderInstanceHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> loadProviderInstances(@NonNull Class<T> serviceType, Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");

        List<ProviderWrapper<?>> providerWrappers = findProvider(serviceType, reload);
        if (providerWrappers.isEmpty()) {
            return Collections.emptyList();
        }

        // The instances come back in the sorted order of the wrapper list, so the highest order
        // comes first.
        return providerWrappers.stream()
                .map(p -> (T) p.getProvider())
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> loadProviderInstance(@NonNull Class<T> serviceType, Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");

        List<ProviderWrapper<?>> providerWrappers = findProvider(serviceType, reload);
        if (providerWrappers.isEmpty()) {
            return Optional.empty();
        }

        // The first wrapper flagged primary wins; without one, the first after sorting, the
        // highest order, is returned.
        for (ProviderWrapper<?> providerWrapper : providerWrappers) {
            if (providerWrapper.isPrimary()) {
                return Optional.of((T) providerWrapper.getProvider());
            }
        }

        return Optional.of((T) providerWrappers.get(0).getProvider());
    }

    static <T> List<ProviderWrapper<?>> findProvider(Class<T> serviceType, Boolean reload) {
        // A null or false reload means the cache may be used.
        boolean loadCache = (reload == null || !reload);
        String serviceName = serviceType.getName();

        Boolean springLoaded = CACHE_SPRING_LOAD.get(serviceName);
        // A type served only by ServiceLoader, or loaded before Spring was initialized, is loaded
        // again on every call, because the cache is never read for it.
        if (springLoaded == null || !springLoaded) {
            loadCache = false;
        }

        if (loadCache && CACHE.containsKey(serviceName)) {
            return CACHE.get(serviceName);
        }

        List<ProviderWrapper<?>> providers = load(serviceType);
        CACHE.put(serviceName, providers);
        return providers;
    }

    private static <T> List<ProviderWrapper<?>> load(Class<T> serviceType) {
        List<ProviderWrapper<?>> providers = new ArrayList<>();
        Spi spi = SpiUtil.obtainAnnotationSingle(serviceType, Spi.class);
        Set<String> loaded = new HashSet<>();

        // ServiceLoader providers come first and are wrapped with false as the last argument;
        // their class names are recorded so matching Spring beans are skipped.
        for (T t : ServiceLoader.load(serviceType)) {
            providers.add(new ProviderWrapper<>(t, spi, false));
            loaded.add(t.getClass().getName());
        }

        // Spring beans are consulted only once the context is initialized.
        if (SpringContextHolder.initialized()) {
            for (T t : SpringContextHolder.getObjectProvider(serviceType)) {
                // 排除已经通过ServiceLoader加载过的provider
                if (loaded.contains(t.getClass().getName())) {
                    continue;
                }

                // 排除BaseSpiService相关类
                if (t instanceof BaseSpiService) {
                    continue;
                }

                providers.add(new ProviderWrapper<>(t, spi, true));
                // The flag is written only when a bean is actually added, so a type whose beans
                // were all skipped is never cached.
                CACHE_SPRING_LOAD.put(serviceType.getName(), true);
            }
        }

        dealSpiPrimary(providers, spi);
        // The sort is by getOrder, descending, so orders 1, 5 and 3 become 5, 3 and 1. List.sort
        // is stable, so equal orders keep their loading order.
        providers.sort((Comparator.comparing(ProviderWrapper::getOrder, Comparator.reverseOrder())));
        return providers;
    }

    private static void dealSpiPrimary(List<ProviderWrapper<?>> providers, Spi spi) {
        // Nothing is flagged without an annotation, when it names neither primary names nor
        // classes, or when there are no providers.
        if (spi == null || (ArrayUtil.isEmpty(spi.primary()) && ArrayUtil.isEmpty(spi.primaryClass()))
                || providers.isEmpty()
        ) {
            return;
        }

        // Names from primary and from primaryClass are merged into one set of class names.
        Set<String> primaryClassName = new HashSet<>();
        if (ArrayUtil.isNotEmpty(spi.primary())) {
            primaryClassName.addAll(Arrays.asList(spi.primary()));
        }

        for (Class<?> clazz : spi.primaryClass()) {
            primaryClassName.add(clazz.getName());
        }

        // Only the first match in loading order, before sorting, is flagged; the return stops the
        // search after it.
        for (ProviderWrapper<?> provider : providers) {
            if (primaryClassName.contains(provider.getClazz().getName())) {
                provider.setPrimary(true);
                return;
            }
        }
    }
}
