package com.dradanex.boot.spi.common;

/**
 * 服务提供者加载，加载方式见{@link com.dradanex.boot.spi.support.ProviderInstanceHolder}
 */
public class ServiceProviderLoader {
}
