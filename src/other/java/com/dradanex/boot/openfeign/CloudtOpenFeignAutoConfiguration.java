/*
 * Wires up OpenFeign clients. It enables client scanning under two base packages, binds
 * CloudtOpenFeignProperties and registers a custom blocking load-balancer client ahead of Spring
 * Cloud's default. The application name and server port read from the environment are shared by
 * the load balancer, the trace-log interceptor and the bean post-processor. It also keeps Feign
 * interfaces out of MVC handler mapping, logs every error response that Feign decodes, and adds an
 * authentication interceptor only when a security utility class is present.
 */
package com.dradanex.boot.openfeign;

import com.dradanex.boot.openfeign.config.CloudtBlockingLoadBalancerClient;
import com.dradanex.boot.openfeign.config.FeignAuthenticationContextInterceptor;
import com.dradanex.boot.openfeign.config.FeignTraceLogInterceptor;
import com.dradanex.boot.openfeign.config.OpenFeignBeanPostProcessor;

import feign.Response;
import feign.codec.ErrorDecoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.config.BlockingLoadBalancerClientAutoConfiguration;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@EnableConfigurationProperties(CloudtOpenFeignProperties.class)
@EnableFeignClients(basePackages = {"com.dradanex","com.elitesland"})
@AutoConfigureBefore(BlockingLoadBalancerClientAutoConfiguration.class)
class CloudtOpenFeignAutoConfiguration {

    private static final Logger log = LogManager.getLogger(CloudtOpenFeignAutoConfiguration.class);

    // Resolves to null, not an empty string, when spring.application.name is unset, so every
    // component given this value must accept a null name.
    @Value("${spring.application.name:#{null}}")
    private String applicationName;

    // Falls back to 8080 only when server.port is absent from the environment.
    @Value("${server.port:8080}")
    private Integer port;

    private final CloudtOpenFeignProperties properties;

    public CloudtOpenFeignAutoConfiguration(CloudtOpenFeignProperties properties) {
        this.properties = properties;
    }

    // The class is ordered before BlockingLoadBalancerClientAutoConfiguration, so this bean is
    // defined first and the default LoadBalancerClient declared there can back off.
    @Bean
    public LoadBalancerClient blockingLoadBalancerClient(LoadBalancerClientFactory loadBalancerClientFactory) {
        return new CloudtBlockingLoadBalancerClient(applicationName, port, loadBalancerClientFactory);
    }

    /**
     * 忽略Feign
     *
     * @return WebMvcRegistrations
     */
    @Bean
    public WebMvcRegistrations feignWebRegistrations() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new RequestMappingHandlerMapping() {
                    @Override
                    protected boolean isHandler(@NonNull Class<?> beanType) {
                        return super.isHandler(beanType)
                                && !(beanType.isAnnotationPresent(FeignClient.class));
                    }
                };
            }
        };
    }

    // The condition matches the class by name, so this configuration has no compile-time
    // dependency on the security module and skips the bean when that module is absent.
    @Bean
    @ConditionalOnClass(name = "com.dradanex.cloudt.authorization.core.SecurityContextUtil")
    public FeignAuthenticationContextInterceptor feignAuthenticationContextInterceptor() {
        return new FeignAuthenticationContextInterceptor();
    }

    /**
     * OpenFeign调用跟踪日志处理
     *
     * @return FeignTraceLogInterceptor
     */
    @Bean
    public FeignTraceLogInterceptor feignLogTraceHandler() {
        return new FeignTraceLogInterceptor(applicationName);
    }

    /**
     * 统一异常处理
     *
     * @return ErrorDecoder
     */
    @Bean
    public ErrorDecoder errorDecoder() {
        return new ErrorDecoder.Default() {
            @Override
            public Exception decode(String methodKey, Response response) {
                // Lets the default decoder build the exception from the response, then logs it and
                // returns that same instance, so callers see unchanged exception behaviour.
                Exception exp = super.decode(methodKey, response);
                // 只记录异常
                log.error("OpenFeign处理异常：", exp);
                return exp;
            }
        };
    }

    /**
     * 引用模块内部请求
     *
     * @return BeanPostProcessor
     */
    @Bean
    @ConditionalOnProperty(prefix = "elitesland.openfeign", name = "direct-local", havingValue = "true", matchIfMissing = true)
    public BeanPostProcessor openFeignBeanPostProcessor() {
        return new OpenFeignBeanPostProcessor(applicationName, properties);
    }
}
