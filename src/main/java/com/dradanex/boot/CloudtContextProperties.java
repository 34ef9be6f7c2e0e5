package com.dradanex.boot;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * CloudtContext 配置属性
 */
@ConfigurationProperties(prefix = CloudtContextProperties.CONFIG_PREFIX)
public class CloudtContextProperties {

    public static final String CONFIG_PREFIX = "elitesland.context";
}
