package com.dradanex.boot.webservice.support;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceProvider;

import org.springframework.lang.NonNull;

public interface ServiceProviderConfig {
    /**
     * 发布WebService服务
     * @param bean Bean实例
     * @param beanName Bean名称
     * @param provider 服务提供者
     */
    void publishService(@NonNull Object bean, String beanName, @NonNull WebServiceProvider provider);
}
