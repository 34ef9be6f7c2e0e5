package com.dradanex.cloudt.context.spi;

/**
 * SPI 工具类 <br>
 * 主要用于控制 Provider 的获取操作
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public class ServiceProviderLoader extends com.dradanex.boot.spi.common.ServiceProviderLoader {
}
