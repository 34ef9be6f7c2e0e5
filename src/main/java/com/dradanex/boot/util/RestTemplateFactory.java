/*
 * Builds new RestTemplate instances from a RestTemplateBuilder preset with several defaults: a
 * pooled Apache HttpClient request factory, strict URI-variable encoding, an error handler that
 * logs before throwing, and a customizer that puts a shared ObjectMapper on the JSON converter.
 * Each public method first builds those defaults, then hands the builder to the caller's function,
 * so the function can override any of them, and finally builds the template. dynamicInstance also
 * attaches a DiscoveryClientHttpRequestInterceptor for the given service names, but only if the
 * Spring Cloud DiscoveryClient class was found when this class was loaded.
 */
package com.dradanex.boot.util;

import com.dradanex.boot.support.DiscoveryClientHttpRequestInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriTemplateHandler;

/**
 * RestTemplate工厂类
 * <pre>
 *     RestTemplateFactory 采用建造者模式实现RestTemplate的创建
 *     内部实现保障超时等默认配置已完成
 * </pre>
 */
public class RestTemplateFactory {

    private static final Logger LOG = LoggerFactory.getLogger(RestTemplateFactory.class);

    /** 是否使用SpringCloud */
    private static final boolean EXISTS_SPRING_CLOUD = isPresentClass("org.springframework.cloud.client.discovery.DiscoveryClient", null);

    private RestTemplateFactory() {}

    /** 获取新的RestTemplate */
    public static RestTemplate instance() {
        // A null function leaves the defaults unchanged.
        return RestTemplateFactory.instance(null);
    }

    /**
     * 获取新的RestTemplate
     *
     * @param restTemplateBuilderFunction RestTemplateBuilder方法自定义
     * @return RestTemplate
     */
    public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction) {
        // Passing null here behaves like passing false, because only Boolean.TRUE disables
        // compression.
        RestTemplateBuilder builder = RestTemplateFactory.initializeBuilder(null);
        if (restTemplateBuilderFunction != null) {
            // RestTemplateBuilder methods return new builders, so the function must return the
            // builder it configured; the returned value replaces the defaults-only builder.
            builder = restTemplateBuilderFunction.apply(builder);
        }

        return builder.build();
    }

    /**
     * 获取新的RestTemplate
     *
     * @param restTemplateBuilderFunction RestTemplateBuilder方法自定义
     * @param disableCompression          是否禁用请求、应答内容压缩
     * @return RestTemplate
     */
    public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction,
                                        Boolean disableCompression) {
        RestTemplateBuilder builder = RestTemplateFactory.initializeBuilder(disableCompression);
        if (restTemplateBuilderFunction != null) {
            builder = restTemplateBuilderFunction.apply(builder);
        }

        return builder.build();
    }


    /**
     * 获取新的RestTemplate，支持服务发现方式
     *
     * @param restTemplateBuilderFunction RestTemplateBuilder方法自定义
     * @param serviceNames                服务名：支持服务注册发现
     * @return RestTemplate
     */
    public static RestTemplate dynamicInstance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction,
                                               String... serviceNames) {
        return RestTemplateFactory.dynamicInstance(restTemplateBuilderFunction, null, serviceNames);
    }

    /**
     * 获取新的RestTemplate，支持服务发现方式
     *
     * @param restTemplateBuilderFunction RestTemplateBuilder方法自定义
     * @param disableCompression          是否禁用请求、应答内容压缩
     * @param serviceNames                服务名：支持服务注册发现
     * @return RestTemplate
     */
    public static RestTemplate dynamicInstance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction,
                                               Boolean disableCompression,
                                               String... serviceNames) {
        RestTemplateBuilder builder = RestTemplateFactory.initializeBuilder(disableCompression);
        if (restTemplateBuilderFunction != null) {
            builder = restTemplateBuilderFunction.apply(builder);
        }

        // The interceptor is added after the caller's function runs, so it is still present even
        // if the function replaced the interceptors; duplicate service names collapse into one set
        // entry. Without Spring Cloud the template is still built, just without discovery, and the
        // warning is logged on every call.
        if (EXISTS_SPRING_CLOUD) {
            // 增加服务发现拦截器
            builder = builder.additionalInterceptors(new DiscoveryClientHttpRequestInterceptor(Arrays.stream(serviceNames).collect(Collectors.toSet())));
        } else {
            LOG.warn("未启用SpringCloud，无法从服务注册中心获取服务");
        }

        return builder.build();
    }

    private static RestTemplateBuilder initializeBuilder(Boolean disableCompression) {

        // The supplier runs each time build() is called, so every RestTemplate gets its own
        // HttpClient and connection pool.
        return new RestTemplateBuilder()
                // 设置连接、连接池配置
                .requestFactory(() -> RestTemplateFactory.getClientHttpRequestFactory(disableCompression))
                // 设置转化方式
                .uriTemplateHandler(RestTemplateFactory.uriTemplateHandler())
                // 设置异常处理程序
                .errorHandler(new DefaultResponseErrorHandler() {
                    @Override
                    public void handleError(@NonNull URI url, @NonNull HttpMethod method, @NonNull ClientHttpResponse response) throws IOException {
                        // This is called only for responses the default handler treats as errors,
                        // such as 4xx and 5xx statuses; after logging, the superclass throws the
                        // matching client or server exception.
                        LOG.error("RestTemplate请求异常：{}，{}，{}", method, url, response.getStatusCode());
                        super.handleError(url, method, response);
                    }
                })
                // 设置JSON转换器使用的ObjectMapper
                .customizers(RestTemplateFactory.restTemplateCustomizer());
    }

    private static UriTemplateHandler uriTemplateHandler() {
        // 设置转化方式
        DefaultUriBuilderFactory handler = new DefaultUriBuilderFactory();
        // TEMPLATE_AND_VALUES also percent-encodes reserved characters inside URI variable values,
        // so a variable "a&b" expands to "a%26b" instead of splitting the query.
        handler.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.TEMPLATE_AND_VALUES);

        return handler;
    }

    private static ClientHttpRequestFactory getClientHttpRequestFactory(Boolean disableCompression) {
        // HTTPS请求：校验服务端证书及主机名
        SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

        // 连接池管理器
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // 最大连接池
        connectionManager.setMaxTotal(100);
        // 最大路由连接数
        connectionManager.setDefaultMaxPerRoute(20);

        // 创建HttpClient
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setSSLSocketFactory(sslConnectionSocketFactory)
                .setConnectionManager(connectionManager);
        if (Boolean.TRUE.equals(disableCompression)) {
            httpClientBuilder.disableContentCompression(); // 禁用请求、应答内容压缩
        }

        // 创建请求工厂
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build());
        // 连接建立超时时间
        requestFactory.setConnectTimeout((int) Duration.ofSeconds(10).toMillis());
        // 读取超时时间
        requestFactory.setReadTimeout((int) Duration.ofMinutes(30).toMillis());

        // The factory's client allows 100 pooled connections in total and at most 20 per host
        // route. The connect timeout is 10,000 ms and the read timeout is 1,800,000 ms (30
        // minutes); both fit in an int.
        return requestFactory;
    }

    /**
     * The ObjectMapper is fetched once per builder and captured by the lambda, so every template
     * built from that builder shares it.
     */
    private static RestTemplateCustomizer restTemplateCustomizer() {
        // 处理MappingJackson2HttpMessageConverter
        ObjectMapper objectMapper = ObjectMapperFactory.instance();

        return template -> {
            MappingJackson2HttpMessageConverter jsonConvert = null;
            int xmlConvertIndex = -1;
            int index = 0;
            // The scan records the index of the last XML converter and the last JSON converter
            // found. The XML converter is not a subclass of the JSON one, so the two checks never
            // match the same converter.
            for (HttpMessageConverter<?> convert : template.getMessageConverters()) {
                if (convert instanceof MappingJackson2XmlHttpMessageConverter) {
                    xmlConvertIndex = index;
                }
                if (convert instanceof MappingJackson2HttpMessageConverter) {
                    jsonConvert = (MappingJackson2HttpMessageConverter) convert;
                }
                index += 1;
            }
            if (jsonConvert == null) {
                // If there is no JSON converter, one is created with the shared mapper and
                // appended to the end of the list.
                jsonConvert = new MappingJackson2HttpMessageConverter(objectMapper);
                template.getMessageConverters().add(jsonConvert);
            } else {
                jsonConvert.setObjectMapper(objectMapper);
            }

            // 存在XML转换器时，将JSON转换器移到XML转换器之前
            if (xmlConvertIndex >= 0 && template.getMessageConverters().indexOf(jsonConvert) > xmlConvertIndex) {
                // RestTemplate writes a request body with the first converter that accepts it, so
                // when no content type is set, a JSON converter placed after the XML one would
                // lose and bodies would go out as XML. Example: with XML at 5 and JSON at 7, JSON
                // is removed and inserted at 5, which moves XML to 6. Removing from a later
                // position leaves xmlConvertIndex still valid.
                template.getMessageConverters().remove(jsonConvert);
                template.getMessageConverters().add(xmlConvertIndex, jsonConvert);
            }
        };
    }

    /**
     * Check whether the given class is present in the given classloader.
     *
     * @return if the class is present
     */
    private static boolean isPresentClass(@NotBlank String className, ClassLoader classLoader) {
        if (classLoader == null) {
            // A null loader falls back to Spring's default class loader.
            classLoader = ClassUtils.getDefaultClassLoader();
        }
        try {
            // Passing false loads the class without running its static initializers; catching
            // Throwable also turns linkage errors from missing dependencies into false.
            Class.forName(className, false, classLoader);
            return true;
        } catch (Throwable ex) {
            // Class or one of its dependencies is not present...
            return false;
        }
    }
}
