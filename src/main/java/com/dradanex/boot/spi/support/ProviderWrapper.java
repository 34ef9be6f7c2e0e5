/*
 * Wraps one SPI provider instance and, while it is being constructed, works out where its class
 * was loaded from, its sort order and whether it is marked as preferred. Providers that were not
 * obtained as Spring beans also get their dependencies injected through the Spring context. The
 * source must be analyzed before the order, because a provider loaded from a classes directory
 * with no Spring order gets order 1 instead of the default 0.
 */
package com.dradanex.boot.spi.support;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.cloudt.common.annotation.context.spi.Spi;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.OrderUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;

class ProviderWrapper<T> {
    private static final Logger log = LogManager.getLogger(ProviderWrapper.class);

    /**
     * 供应商
     */
    private final T provider;
    /**
     * spi信息
     */
    private final Spi spi;
    /**
     * 供应商类型
     */
    private final Class<T> clazz;
    /**
     * 供应商来源
     */
    private Source source = Source.LIB;
    /**
     * 排序
     */
    private int order = 0;
    /**
     * 多个实例的情况下，是否优先取该实例
     */
    private boolean primary = false;

    /**
     * When isBean is false the provider is autowired here, and a failure aborts construction with
     * an IllegalStateException.
     */
    ProviderWrapper(@NonNull T provider, Spi spi, boolean isBean) {
        this.provider = provider;
        this.spi = spi;
        //noinspection unchecked
        this.clazz = (Class<T>) provider.getClass();
        analyze(isBean);
    }

    private void analyze(boolean isBean) {
        // 分析来源
        analyzeSource();
        // 分析排序
        analyzeOrder();
        // 分析是否首选
        analyzePrimary();
        // 装配依赖
        if (!isBean) {
            autowiredBean();
        }
    }

    /**
     * Looks up the user class (the class behind any Spring-generated subclass) for its own class
     * file. A URL containing "/classes/", such as a build output directory, marks the provider as
     * CLASSES; a jar path or a missing resource keeps LIB.
     */
    private void analyzeSource() {
        Class<?> userClass = ClassUtils.getUserClass(this.clazz);
        URL location = userClass.getResource(ClassUtils.getClassFileName(userClass));
        if (location == null) {
            return;
        }
        String path = location.toString();
        String sourceType = "/classes/";
        if (path.contains(sourceType)) {
            this.source = Source.CLASSES;
            return;
        }
    }

    private void analyzeOrder() {
        // 首先，使用Spring的顺序
        Integer sort = obtainOrderForSpring();
        if (sort != null) {
            this.order = sort;
            return;
        }

        //如果是本地类，且未设置过权重，权重设置为1
        if (source == Source.CLASSES) {
            this.order = 1;
        }
    }

    private void analyzePrimary() {
        // The flag is set only when SpiUtil finds @Primary on the provider class.
        Primary anno_primary = SpiUtil.obtainAnnotationSingle(this.clazz, Primary.class);
        primary = (anno_primary != null);
    }

    /**
     * The failure is logged and then rethrown, so no half-wired wrapper is ever returned.
     */
    private void autowiredBean() {
        try {
            SpringContextHolder.autowireBean(provider);
        } catch (Exception e) {
            log.warn("装配bean【" + clazz.getName() + "】依赖失败：", e);
            throw new IllegalStateException("装配bean异常：", e);
        }
    }

    /**
     * Tries the annotation-based order from OrderUtils first, then the instance's own
     * Ordered.getOrder(); it returns null when neither applies, so the caller can fall back.
     */
    private Integer obtainOrderForSpring() {
        Integer sort = OrderUtils.getOrder(clazz);
        if (sort != null) {
            return sort;
        }
        if (Ordered.class.isAssignableFrom(clazz)) {
            return ((Ordered) provider).getOrder();
        }
        return null;
    }

    public Object getProvider() {
        return provider;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public Source getSource() {
        return source;
    }

    public int getOrder() {
        return order;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Overrides the flag that analyzePrimary set during construction.
     */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
