/*
 * Spring configuration that wires the Feign customizations: a targeter that may route client calls
 * to in-process beans, an error decoder that logs before returning, request interceptors for user,
 * header and trace data, a load balancer client and a Feign logger factory. The set of services
 * eligible for local routing is built from the configured direct-local list plus this
 * application's own name. It is ordered before the blocking load balancer and Feign
 * auto-configurations. CloudtOpenFeignProperties, applicationName and port are shared inputs
 * handed to several of these beans.
 */
package com.dradanex.boot.openfeign.config;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.openfeign.config.web.FeignClientRequestMappingHandlerMappingCustomizer;

import feign.Feign;
import feign.Response;
import feign.Target;
import feign.codec.ErrorDecoder;
import feign.slf4j.Slf4jLogger;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.config.BlockingLoadBalancerClientAutoConfiguration;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.FeignLoggerFactory;
import org.springframework.cloud.openfeign.Targeter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * 1. 实现本地接口代理转发
 * 2. 实现日志追踪（debugId）和用户信息传递
 */
@Configuration
@EnableConfigurationProperties(value = CloudtOpenFeignProperties.class)
@EnableFeignClients(basePackages = {"com.dradanex", "com.elitesland"})
@AutoConfigureBefore(value = {BlockingLoadBalancerClientAutoConfiguration.class, FeignAutoConfiguration.class})
class CloudtOpenFeignAutoConfiguration {

    private static final Logger logger = CloudtBootLoggerFactory.RPC_OPENFEIGN.getLogger(CloudtOpenFeignAutoConfiguration.class);

    // Resolves to null when spring.application.name is unset; buildProxyServices then adds no own
    // name, and the trace interceptor receives null.
    @Value("${spring.application.name:#{null}}")
    private String applicationName;

    // Falls back to 8080 when server.port is unset; it is used only by the load balancer client.
    @Value("${server.port:8080}")
    private Integer port;

    private final CloudtOpenFeignProperties properties;

    public CloudtOpenFeignAutoConfiguration(CloudtOpenFeignProperties properties) {
        this.properties = properties;
    }

    // Registered unless elitesland.openfeign.direct-local is set to a value other than true; a
    // missing property counts as true.
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.openfeign", name="direct-local", havingValue = "true", matchIfMissing = true)
    public CloudtTargeter cloudtTargeter() {
        // The inner targeter builds a plain Feign client with no extra handling; TargeterProxy
        // then decides whether to wrap that client for local routing.
        TargeterProxy targeterProxy = new TargeterProxy(new Targeter() {
            @Override
            public <T> T target(FeignClientFactoryBean factory, Feign.Builder feignBuilder, FeignContext context, Target.HardCodedTarget<T> target) {
                return feignBuilder.target(target);
            }
        }, buildProxyServices(), properties);
        return new CloudtTargeter(targeterProxy);
    }

    /**
     * 自定义错误处理：记录异常日志后返回异常
     */
    @Bean
    public ErrorDecoder errorDecoder() {
        return new ErrorDecoder.Default(){
            @Override
            public Exception decode(String methodKey, Response response) {
                // The default decoder builds the exception from the response; it is logged and
                // returned unchanged, so Feign still throws it.
                Exception exp = super.decode(methodKey, response);
                logger.error("OpenFeign处理异常：", exp);
                return exp;
            }
        };
    }

    @Bean
    public FeignClientRequestMappingHandlerMappingCustomizer feignClientRequestMappingHandlerMappingCustomizer() {
        return new FeignClientRequestMappingHandlerMappingCustomizer();
    }

    /**
     * 用户信息传递拦截器
     * @return {@link FeignAuthenticationContextInterceptor}
     */
    @Bean
    @ConditionalOnClass(name = "com.dradanex.cloudt.authorization.core.SecurityContextUtil")  // 依赖于该包
    public FeignAuthenticationContextInterceptor feignAuthenticationContextInterceptor() {
        return new FeignAuthenticationContextInterceptor();
    }

    @Bean
    public CloudtHeaderInterceptor cloudtHeaderInterceptor() {
        return new CloudtHeaderInterceptor();
    }

    /**
     * 日志Trace记录：debugId传递
     */
    @Bean
    public FeignTraceLogInterceptor feignLogTraceHandler() {
        return new FeignTraceLogInterceptor(applicationName);
    }

    @Bean
    public LoadBalancerClient blockingLoadBalancerClient(LoadBalancerClientFactory loadBalancerClientFactory) {
        return new CloudtBlockingLoadBalancerClient(applicationName, port, loadBalancerClientFactory, properties);
    }

    @Bean
    public FeignLoggerFactory cloudtFeignLoggerFactory() {
        // Each Feign client type gets an Slf4j logger whose name is resolved through the
        // RPC_OPENFEIGN category.
        return (type) -> new Slf4jLogger(CloudtBootLoggerFactory.RPC_OPENFEIGN.getLoggerName(type));
    }

    // Builds the set of services eligible for local routing. Example: configured [a, b] with
    // application name c gives {a, b, c}; configured [a, *] gives {*}; nothing configured and no
    // name gives an empty set, so no client is wrapped.
    private Set<String> buildProxyServices() {
        Set<String> services = new HashSet<>();
        if (CollUtil.isNotEmpty(properties.getDirectLocalServices())) {
            boolean proxyAll = properties.getDirectLocalServices().stream().anyMatch(service -> "*".equals(service));
            if (proxyAll) {
                services.add("*");
                // Returning early leaves out the application name, since * on its own already
                // matches every client.
                return services;
            }
            services.addAll(properties.getDirectLocalServices());
        }
        // The own name is added whenever present, so clients that point at this same application
        // qualify even without configuration.
        if (StringUtils.hasText(applicationName)) {
            services.add(applicationName);
        }
        return services;
    }

}
