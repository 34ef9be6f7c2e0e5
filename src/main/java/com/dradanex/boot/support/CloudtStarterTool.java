package com.dradanex.boot.support;

import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import org.springframework.core.env.Environment;

/**
 * 启动时使用的工具
 */
public class CloudtStarterTool {

    private CloudtStarterTool() {
    }

    /**
     * 是否启用了租户：配置了非NONE的隔离策略（elitesland.tenant.client.isolate-strategy）
     *
     * @param environment 环境
     * @return 是否启用
     */
    public static boolean enabledTenant(Environment environment) {
        TenantIsolateStrategy strategy = TenantIsolateStrategy.parse(environment.getProperty("elitesland.tenant.client.isolate-strategy"));
        return strategy != null && strategy != TenantIsolateStrategy.NONE;
    }
}
