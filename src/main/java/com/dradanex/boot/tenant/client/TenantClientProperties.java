package com.dradanex.boot.tenant.client;

import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户客户端配置
 */
@ConfigurationProperties(prefix = TenantClientProperties.CONFIG_PREFIX)
public class TenantClientProperties {

    public static final String CONFIG_PREFIX = "elitesland.tenant.client";

    /**
     * 租户隔离策略，为空或NONE时不启用租户
     */
    private TenantIsolateStrategy isolateStrategy = TenantIsolateStrategy.NONE;

    /**
     * 默认schema，SCHEMA隔离时租户的schema为 默认schema_租户schema
     */
    private String defaultSchema;

    /**
     * 租户的默认域名，请求的子域名对应租户
     */
    private String tenantDomain;

    /**
     * 启动时同步租户数据库的重试次数
     */
    private int syncDbRetryTimes = 3;

    /**
     * 同步租户数据库的重试间隔
     */
    private Duration retryInterval = Duration.ofSeconds(10);

    public TenantIsolateStrategy getIsolateStrategy() {
        return isolateStrategy;
    }

    public void setIsolateStrategy(TenantIsolateStrategy isolateStrategy) {
        this.isolateStrategy = isolateStrategy;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public String getTenantDomain() {
        return tenantDomain;
    }

    public void setTenantDomain(String tenantDomain) {
        this.tenantDomain = tenantDomain;
    }

    public int getSyncDbRetryTimes() {
        return syncDbRetryTimes;
    }

    public void setSyncDbRetryTimes(int syncDbRetryTimes) {
        this.syncDbRetryTimes = syncDbRetryTimes;
    }

    public Duration getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(Duration retryInterval) {
        this.retryInterval = retryInterval;
    }
}
