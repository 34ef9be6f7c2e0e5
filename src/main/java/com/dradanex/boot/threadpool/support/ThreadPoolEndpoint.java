/*
 * Exposes the running-task snapshot from CloudtDtpAware as a read-only actuator endpoint named
 * cloudt-threadPool, grouped by pool name and thread name.
 */
package com.dradanex.boot.threadpool.support;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 线程池监听
 */
@Endpoint(id = "cloudt-threadPool")
public class ThreadPoolEndpoint {

    @ReadOperation
    public Map<String, Map<String, CloudtDtpAware.RunnableInfo>> runners() {
        return CloudtDtpAware.getRunners();
    }

}
