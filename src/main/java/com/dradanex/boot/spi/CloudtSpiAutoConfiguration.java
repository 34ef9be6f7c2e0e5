package com.dradanex.boot.spi;

import com.dradanex.boot.spi.registrar.SpiServiceRegistrar;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * 启用Cloudt SPI服务.
 *
 */
@EnableConfigurationProperties(CloudtSpiProperties.class)
@ConditionalOnProperty(prefix = "elitesland.spi", name = "enabled", havingValue = "true")
@Import(SpiServiceRegistrar.class)
class CloudtSpiAutoConfiguration {
}
