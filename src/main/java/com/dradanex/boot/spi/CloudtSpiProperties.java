package com.dradanex.boot.spi;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * SPI服务配置
 */
@ConfigurationProperties(prefix = CloudtSpiProperties.CONFIG_PREFIX)
public class CloudtSpiProperties {

    public static final String CONFIG_PREFIX = "elitesland.spi";

    /**
     * 是否启用SPI服务
     */
    private Boolean enabled = false;

    /**
     * 扫描SPI服务接口的包，多个以逗号分隔；默认为自动配置的包
     */
    private String scanSpiServicePackages;

    /**
     * 未通过注解指定时使用的实例选择策略（类名）
     */
    private String defaultInstanceStrategy;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getScanSpiServicePackages() {
        return scanSpiServicePackages;
    }

    public void setScanSpiServicePackages(String scanSpiServicePackages) {
        this.scanSpiServicePackages = scanSpiServicePackages;
    }

    public String getDefaultInstanceStrategy() {
        return defaultInstanceStrategy;
    }

    public void setDefaultInstanceStrategy(String defaultInstanceStrategy) {
        this.defaultInstanceStrategy = defaultInstanceStrategy;
    }
}
