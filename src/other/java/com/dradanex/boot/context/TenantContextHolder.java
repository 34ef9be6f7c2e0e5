/*
 * Holds the current tenant per thread and notifies every TenantContextSpi found by ServiceLoader
 * whenever a tenant is set or cleared. The static initializer loads these implementations
 * asynchronously. Tenant changes made before loading finishes reach fewer callbacks, or none. A
 * separate static flag records whether tenancy is enabled. That flag is shared across threads and
 * can only be written from within this package.
 */
package com.dradanex.boot.context;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.spi.TenantContextSpi;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TenantContextHolder {
    private static final Logger log = LoggerFactory.getLogger(TenantContextHolder.class);

    private static boolean enabledTenant;

    /**
     * Copy-on-write, so the loader thread can append while other threads iterate in
     * invokeSpiInstance without ConcurrentModificationException.
     */
    private static final List<TenantContextSpi> SPI_LIST = new CopyOnWriteArrayList<>();

    static {
        CompletableFuture.runAsync(TenantContextHolder::loadSpiInstances)
                .whenComplete((r, e) -> {
                    if (e == null) {
                        log.info("loaded {} TenantContextSpi instances successfully", SPI_LIST.size());
                        return;
                    }
                    log.error("加载TenantContextSpi失败：", e);
                });
    }

    private static final ThreadLocal<SysTenantDTO> CURRENT_TENANT = new ThreadLocal<>();


    private TenantContextHolder() {
        // 隐藏
    }


    public static SysTenantDTO getCurrentTenant() {
        return CURRENT_TENANT.get();
    }

    public static void setCurrentTenant(SysTenantDTO tenant) {
        Assert.notNull(tenant, "当前租户信息为空");

        CURRENT_TENANT.set(tenant);
        invokeSpiInstance(spi -> spi.onSetTenant(tenant));
    }

    /**
     * Returns at once if no tenant is set, so callbacks fire only on a real clear and receive the
     * tenant being removed.
     */
    public static void clearCurrentTenant() {
        SysTenantDTO tenant = CURRENT_TENANT.get();

        if (tenant == null) {
            return;
        }

        CURRENT_TENANT.remove();
        invokeSpiInstance(spi -> spi.onClearTenant(tenant));
    }

    public static boolean isEnabledTenant() {
        return enabledTenant;
    }

    static void setEnabledTenant(boolean enabledTenant) {
        TenantContextHolder.enabledTenant = enabledTenant;
    }

    /**
     * A failure in any callback, even an Error, is logged and swallowed. The remaining callbacks
     * still run, and the tenant change already made stays in place.
     */
    private static void invokeSpiInstance(Consumer<TenantContextSpi> supplier) {
        for (TenantContextSpi tenantContextSpi : SPI_LIST) {
            try {
                supplier.accept(tenantContextSpi);
            } catch (Throwable e) {
                log.error("执行租户上下文设置回调异常：", e);
            }
        }
    }

    private static void loadSpiInstances() {
        // 载入 TenantContextSpi 实例
        ServiceLoader<TenantContextSpi> spiInstances = ServiceLoader.load(TenantContextSpi.class);

        if (CollUtil.isEmpty(spiInstances)) {
            return;
        }

        for (TenantContextSpi spiInstance : spiInstances) {
            SPI_LIST.add(spiInstance);
        }
    }

}
