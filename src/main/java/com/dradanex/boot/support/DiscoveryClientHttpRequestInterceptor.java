/*
 * Rewrites the URI of an outgoing RestTemplate request when its host is a service name, pointing
 * it at a registered instance instead. intercept hands the URI to reBuildUri, which uses the
 * configured name set to decide whether the host is looked up. reBuildUriByDiscoveryClient then
 * asks the DiscoveryClient bean, fetched lazily through CloudtSpringContextHolder, for instances
 * and picks one at random. It rebuilds the URI through LoadBalancerUriTools, with that instance
 * wrapped in CustomServiceInstance. Whenever no new URI comes out, the request is sent unchanged.
 */
package com.dradanex.boot.support;

import com.dradanex.boot.CloudtSpringContextHolder;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerUriTools;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * DiscoveryClient方式RestTemplate拦截器
 * <p/>
 * 在RestTemplate请求前，对ServiceName进行解析并通过DiscoveryClient获取服务信息，而后重建uri<br/>
 * 若ServiceNames为空，则认为任意ServiceName均可用于服务查询，若ClientHttpRequest.uri.host在ServiceNames列表中，则认为请求合法，其他则不处理 <br/>
 * 
 * e.g.
 * <p>
 *     <pre>
 *     @Bean
 *     public RestTemplate restTemplate(RestTemplateBuilder builder) {
 *        return builder
 *               .additionalInterceptors(new DiscoveryClientHttpRequestInterceptor(Set.of("tp-system","tp-demo")))
 *               .build();
 *     }
 *     </pre>
 * </p>
 *
 */
public class DiscoveryClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryClientHttpRequestInterceptor.class);

    /**
     * A null set acts like an empty one, because the check uses CollectionUtils.isEmpty.
     */
    private final Set<String> serviceNames;

    /**
     * Filled on first use by getDiscoveryClient and reused afterwards; the lookup needs the
     * application context to be stored already.
     */
    private DiscoveryClient discoveryClient;

    /**
     * 构造函数
     *
     * @param serviceNames 服务名称，拦截的请求需满足该服务名范围
     */
    public DiscoveryClientHttpRequestInterceptor(Set<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    @NonNull
    @Override
    public ClientHttpResponse intercept(@NonNull HttpRequest request, @NonNull byte[] body, @NonNull ClientHttpRequestExecution execution) throws IOException {
        URI uri = request.getURI();
        Assert.notNull(uri, "Request URI为空");
        final URI newUri = reBuildUri(uri);
        // null means the host is blank, is not in a non-empty name set, or has no instance
        // available.
        if (newUri == null) {
            // 未处理
            LOG.info("request uri is ：{}", uri);
            return execution.execute(request, body);
        }

        LOG.info("new request uri is: {}", newUri);
        // Only getURI is overridden, so the method, headers and body stay those of the original
        // request.
        return execution.execute(new HttpRequestWrapper(request) {
            @Override
            public URI getURI() {return newUri;}
        }, body);
    }

    /**
     * 根据serviceName转换为新的uri
     * @param uri 原始uri
     * @return 新uri，为空表示非处理范围
     */
    private URI reBuildUri(URI uri) {
        String host = uri.getHost();
        // URIs without a host, such as relative or opaque ones, are never rewritten.
        if (!StringUtils.hasText(host)) {
            return null;
        }

        if (!CollectionUtils.isEmpty(serviceNames)) {
            if (serviceNames.contains(host)) {
                return reBuildUriByDiscoveryClient(uri, host);
            }

            return null;
        }

        return reBuildUriByDiscoveryClient(uri, host);
    }

    /**
     * 根据DiscoveryClient重新构建uri
     * @param uri 原始uri
     * @param serviceName 服务名称
     * @return 重建的uri
     */
    private URI reBuildUriByDiscoveryClient(URI uri, String serviceName) {
        // 获取服务注册中心的服务
        List<ServiceInstance> instances = null;
        // Any lookup failure is logged and treated like an empty instance list, so the request
        // falls back to its original URI instead of failing here.
        try {
            instances = getDiscoveryClient().getInstances(serviceName);
        } catch (Exception e) {
            LOG.warn("服务注册中心获取服务失败：{}", serviceName, e);
        }

        if (CollectionUtils.isEmpty(instances)) {
            LOG.info("未发现有效服务：{}", serviceName);
            return null;
        }

        // 从中注册表中随机选择一个实例
        int instanceNum = instances.size();
        // nextInt(0, n) returns 0 to n-1; with three instances, index 0, 1 or 2 is equally likely,
        // and a single instance skips the random call.
        ServiceInstance si = instanceNum == 1 ?
                instances.get(0) :
                instances.get(ThreadLocalRandom.current().nextInt(0, instanceNum));

        return LoadBalancerUriTools.reconstructURI(new CustomServiceInstance(si), uri);
    }

    private DiscoveryClient getDiscoveryClient() {
        // If no context is stored yet, getApplicationContext returns null and this line throws;
        // the catch in reBuildUriByDiscoveryClient turns that into a logged warning.
        if (discoveryClient == null) {
            discoveryClient = CloudtSpringContextHolder.getApplicationContext().getBean(DiscoveryClient.class);
        }
        return discoveryClient;
    }

    /**
     * Delegates every call to the wrapped instance except getScheme, which takes the scheme of the
     * instance URI when the instance itself reports none.
     */
    public static class CustomServiceInstance implements ServiceInstance {
        private final ServiceInstance instance;

        public CustomServiceInstance(ServiceInstance instance) {
            this.instance = instance;
        }

        @Override
        public String getServiceId() {
            return instance.getServiceId();
        }

        @Override
        public String getHost() {
            return instance.getHost();
        }

        @Override
        public int getPort() {
            return instance.getPort();
        }

        @Override
        public boolean isSecure() {
            return instance.isSecure();
        }

        @Override
        public URI getUri() {
            return instance.getUri();
        }

        @Override
        public Map<String, String> getMetadata() {
            return instance.getMetadata();
        }

        @Override
        public String getInstanceId() {
            return instance.getInstanceId();
        }

        @Override
        public String getScheme() {
            String scheme = instance.getScheme();
            if (StringUtils.hasText(scheme)) {
                return scheme;
            }

            return instance.getUri().getScheme();
        }
    }
}
