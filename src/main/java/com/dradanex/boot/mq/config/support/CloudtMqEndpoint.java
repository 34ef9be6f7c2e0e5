/*
 * Exposes a read-only Spring Boot Actuator endpoint with id cloudt-mq whose one read operation
 * returns a map with the single key consumers, holding the listener listing from the MqProvider
 * bean.
 */
package com.dradanex.boot.mq.config.support;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.mq.config.support.queue.MqProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 描述：Cloudt Actuator的MQ相关功能<br>
 */
@Endpoint(id = "cloudt-mq")
public class CloudtMqEndpoint {

    @ReadOperation
    public Map<String, Object> info() {
        Map<String, Object> result = new HashMap<>(4);
        result.put("consumers", obtainConsumers());
        return result;
    }

    private List<Map<String, List<String>>> obtainConsumers() {
        // getIfAvailable yields null when no MqProvider bean is registered, so consumers then maps
        // to null and the endpoint still answers.
        MqProvider mqProvider = SpringContextHolder.getObjectProvider(MqProvider.class)
                .getIfAvailable();
        return mqProvider == null ? null : mqProvider.getAllListeners();
    }
}
