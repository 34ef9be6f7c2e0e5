package com.dradanex.boot.webservice.support;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import org.springframework.lang.NonNull;

public interface ServiceConsumerConfig {
    /**
     * 创建消费者客户端
     *
     * @param serviceClass 服务类
     * @param beanName       Bean名称
     * @param consumer 服务消费者
     */
    Object buildConsumer(@NonNull Class<?> serviceClass, String beanName, @NonNull WebServiceConsumer consumer);
}
