/*
 * Builds RestTemplate instances that share one setup. It uses an Apache HttpClient request factory
 * with fixed timeouts and no automatic retries, and a URI handler that encodes both the template
 * and the values. An error handler logs before the default handling, and a customizer puts the
 * shared ObjectMapper into the JSON converter. instance() returns such a template, optionally
 * changed by a caller function. dynamicInstance() also adds the discovery interceptor when the
 * Spring Cloud DiscoveryClient class can be loaded.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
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
 * RestTemplate创建工厂
 *
 * @see DiscoveryClientHttpRequestInterceptor
 */
public class RestTemplateFactory {
    private static final Logger LOG = LoggerFactory.getLogger(RestTemplateFactory.class);

    /**
     * Evaluated once when the class initializes; a missing class or any error while loading it
     * gives false.
     */
    private static final boolean EXISTS_SPRING_CLOUD = isPresentClass(
            "org.springframework.cloud.client.discovery.DiscoveryClient", null
    );

    private RestTemplateFactory() {}

    /**
     * 获取RestTemplate
     */
    public static RestTemplate instance() {
        return instance(null);
    }

    /**
     * 获取RestTemplate
     *
     * @param func {@link RestTemplateBuilder}的定制方法
     */
    public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> func) {
        RestTemplateBuilder builder = initializeBuilder();

        if (func != null) {
            // The function's result replaces the preconfigured builder, so returning a new builder
            // drops the defaults set in initializeBuilder.
            builder = func.apply(builder);
        }

        return builder.build();
    }

    /**
     * 创建支持服务发现方式的RestTemplate
     *
     * @param func {@link RestTemplateBuilder}的定制方法
     */
    public static RestTemplate dynamicInstance(Function<RestTemplateBuilder, RestTemplateBuilder> func, String... serviceNames) {
        RestTemplateBuilder builder = initializeBuilder();

        if (func != null) {
            builder = func.apply(builder);
        }

        if (EXISTS_SPRING_CLOUD) {
            // The interceptor is appended after any interceptors the function added; with no
            // serviceNames the set is empty, so every host goes through a discovery lookup.
            builder = builder.additionalInterceptors(new ClientHttpRequestInterceptor[]{new DiscoveryClientHttpRequestInterceptor(Arrays.stream(serviceNames).collect(Collectors.toSet()))});
        } else {
            LOG.warn("未启用SpringCloud，无法从服务注册中心获取服务");
        }

        return builder.build();
    }

    private static RestTemplateBuilder initializeBuilder() {
        // requestFactory takes a supplier here, so each built RestTemplate gets its own
        // HttpClient.
        return new RestTemplateBuilder()
                .requestFactory(RestTemplateFactory::getClientHttpRequestFactory)
                .uriTemplateHandler(uriTemplateHandler())
                .errorHandler(new DefaultResponseErrorHandler()
                {
                    @Override
                    public void handleError(@NonNull URI url, @NonNull HttpMethod method, @NonNull ClientHttpResponse response) throws IOException
                    {
                        // After logging, the call goes on to the default handler, so 4xx and 5xx
                        // responses still raise its exceptions.
                        LOG.error("RestTemplate请求异常：{}，{}，{}", method, url, response.getStatusCode());
                        super.handleError(url, method, response);
                    }
                })
                .customizers(restTemplateCustomizer());
    }

    /**
     * uri解析器配置
     *
     * @return DefaultUriBuilderFactory
     */
    private static UriTemplateHandler uriTemplateHandler() {
        DefaultUriBuilderFactory handler = new DefaultUriBuilderFactory();
        // URI variables are strictly encoded when expanded, so a value such as a/b becomes a%2Fb
        // instead of adding a path segment.
        handler.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.TEMPLATE_AND_VALUES);
        return handler;
    }

    /**
     * 获取Https请求协议的RestTemplate
     *
     * @return HttpComponentsClientHttpRequestFactory
     */
    private static ClientHttpRequestFactory getClientHttpRequestFactory() {
        SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

        final HttpClientBuilder httpClientBuilder = HttpClients.custom();
        httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
        // With retries off, a failed request, a POST included, is not sent again.
        httpClientBuilder.disableAutomaticRetries();

        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClientBuilder.build());
        // The timeouts are 10000 ms to connect and 60000 ms to read.
        requestFactory.setConnectTimeout((int) Duration.ofSeconds(10).toMillis());
        requestFactory.setReadTimeout((int) Duration.ofSeconds(60).toMillis());

        return requestFactory;
    }

    /**
     * RestTemplateCustomizer，为MappingJackson2HttpMessageConverter设置统一的ObjectMapper
     */
    private static RestTemplateCustomizer restTemplateCustomizer() {
        // Read when initializeBuilder runs, so every template uses the one shared mapper.
        ObjectMapper objectMapper = ObjectMapperFactory.instance();

        return rt -> {
            MappingJackson2HttpMessageConverter jsonConvert = null;
            int xmlConvertIndex = -1;

            int index = 0;
            // One pass records the index of the last XML converter and the last JSON converter;
            // the two are separate Jackson converter classes, so no converter matches both checks.
            for (HttpMessageConverter<?> convert : rt.getMessageConverters()) {
                if (convert instanceof MappingJackson2XmlHttpMessageConverter) {
                    xmlConvertIndex = index;
                }

                if (convert instanceof MappingJackson2HttpMessageConverter) {
                    jsonConvert = (MappingJackson2HttpMessageConverter) convert;
                }

                index++;
            }

            if (jsonConvert == null) {
                // A new converter is appended at the end, where the reordering below may then move
                // it.
                jsonConvert = new MappingJackson2HttpMessageConverter(objectMapper);
                rt.getMessageConverters().add(jsonConvert);
            } else {
                jsonConvert.setObjectMapper(objectMapper);
            }

            // 判断若 MappingJackson2XmlHttpMessageConverter 存在，则将 MappingJackson2HttpMessageConverter 移到 XML转换前
            if (xmlConvertIndex >= 0 && rt.getMessageConverters().indexOf(jsonConvert) > xmlConvertIndex) {
                rt.getMessageConverters().remove(jsonConvert);
                rt.getMessageConverters().add(xmlConvertIndex, jsonConvert);
            }
        };
    }

    /**
     * Same as {@code ClassUtils.isPresent}
     */
    private static boolean isPresentClass(@NotBlank String className, ClassLoader classLoader) {
        if (classLoader == null) {
            // ClassUtils picks the thread context loader, falling back to the loader of ClassUtils
            // or the system loader.
            classLoader = ClassUtils.getDefaultClassLoader();
        }

        try {
            // false loads the class without running its static initializers; catching Throwable
            // makes linkage errors count as absent too.
            Class.forName(className, false, classLoader);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}
