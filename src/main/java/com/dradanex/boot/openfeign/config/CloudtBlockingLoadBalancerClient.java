package com.dradanex.boot.openfeign.config;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;

/**
 * 负载均衡客户端：启用本地直接调用（elitesland.openfeign.direct-local）时，当前应用自身的服务使用当前实例，
 * 其它服务按服务发现负载均衡
 */
public class CloudtBlockingLoadBalancerClient extends BlockingLoadBalancerClient {

    private static final Logger logger = CloudtBootLoggerFactory.RPC_OPENFEIGN.getLogger(CloudtBlockingLoadBalancerClient.class);

    private final String appName;

    private final Integer port;

    private final CloudtOpenFeignProperties properties;

    public CloudtBlockingLoadBalancerClient(String appName, Integer port, LoadBalancerClientFactory loadBalancerClientFactory,
                                            CloudtOpenFeignProperties properties) {
        super(loadBalancerClientFactory);
        this.appName = appName;
        this.port = port;
        this.properties = properties;
    }

    @Override
    public <T> ServiceInstance choose(String serviceId, Request<T> request) {
        if (!Boolean.FALSE.equals(properties.getDirectLocal()) && appName != null && appName.equalsIgnoreCase(serviceId)) {
            logger.debug("服务{}使用当前实例", serviceId);
            return new DefaultServiceInstance(serviceId + "-local", serviceId,
                    InetAddress.getLoopbackAddress().getHostAddress(), port, false);
        }
        return super.choose(serviceId, request);
    }
}
