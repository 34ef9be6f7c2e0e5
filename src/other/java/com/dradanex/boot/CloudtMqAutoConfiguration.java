package com.dradanex.boot;

import com.dradanex.boot.compensate.config.CloudStreamConfig;
import com.dradanex.boot.tenant.SpringCloudStreamTenantConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 消息队列启动类
 */
@Configuration(proxyBeanMethods = false)
@Import({
        SpringCloudStreamTenantConfig.class,
        CloudStreamConfig.class
})
public class CloudtMqAutoConfiguration {

}
