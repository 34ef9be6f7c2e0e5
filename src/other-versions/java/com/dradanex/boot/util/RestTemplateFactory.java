/*
 * Builds RestTemplate instances that all share one setup: a pooled Apache HttpClient with fixed
 * timeouts, URI encoding of both templates and variable values, an error handler that logs before
 * delegating, and a customizer that installs the shared ObjectMapper in the JSON converter and
 * ranks JSON ahead of XML. Every public call starts from a fresh builder from initializeBuilder,
 * lets an optional caller function adjust it, and then builds. dynamicInstance also adds a
 * discovery interceptor for the given service names, but only when the discovery client class is
 * on the classpath. Because the request factory is passed as a supplier, each built template gets
 * its own connection pool.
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
import org.apache.http.ssl.SSLContextBuilder;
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

public class RestTemplateFactory {
    private static final Logger LOG = LoggerFactory.getLogger(RestTemplateFactory.class);

    /**
     * 存在SpringCloud
     */
    private static final boolean EXISTS_SPRING_CLOUD = isPresentClass("org.springframework.cloud.client.discovery.DiscoveryClient", null);

    private RestTemplateFactory() {
    }

    public static RestTemplate instance() {
        return instance(null);
    }

    /**
     * The function receives the preconfigured builder, and its return value is what gets built, so
     * returning an unrelated builder drops the defaults. A null function means the defaults are
     * used unchanged.
     */
    public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction) {
        RestTemplateBuilder builder = initializeBuilder();
        if (restTemplateBuilderFunction != null) {
            builder = restTemplateBuilderFunction.apply(builder);
        }
        return builder.build();
    }


    /**
     * The caller function runs first, and the interceptor is then appended with
     * additionalInterceptors, so it joins any interceptors the function added. Service names are
     * collected into a set, which removes duplicates. The varargs array itself must not be null,
     * or Arrays.stream throws.
     */
    public static RestTemplate dynamicInstance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction, String... serviceNames) {
        RestTemplateBuilder builder = initializeBuilder();
        if (restTemplateBuilderFunction != null) {
            builder = restTemplateBuilderFunction.apply(builder);
        }
        // The flag is computed once, when the class loads.
        if (EXISTS_SPRING_CLOUD) {
            builder = builder.additionalInterceptors(new ClientHttpRequestInterceptor[]{new DiscoveryClientHttpRequestInterceptor(Arrays.stream(serviceNames).collect(Collectors.toSet()))});
        } else {
            LOG.warn("未启用SpringCloud，无法从服务注册中心获取服务");
        }
        return builder.build();
    }

    private static RestTemplateBuilder initializeBuilder () {
        return new RestTemplateBuilder()
                .requestFactory(RestTemplateFactory::getClientHttpRequestFactory)
                .uriTemplateHandler(uriTemplateHandler())
                .errorHandler(new DefaultResponseErrorHandler() {
            // Logs the method, URL and status, then delegates, so the default handler still raises
            // its exception for error responses.
            @Override
            public void handleError(@NonNull URI url, @NonNull HttpMethod method, @NonNull ClientHttpResponse response) throws IOException {
                LOG.error("RestTemplate请求异常：{}，{}，{}", method, url, response.getStatusCode());
                super.handleError(url, method, response);
            }
        }).customizers(restTemplateCustomizer());
    }

    /**
     * 对URI模板和变量值均进行编码
     * @return UriTemplateHandler
     */
    private static UriTemplateHandler uriTemplateHandler() {
        DefaultUriBuilderFactory handler = new DefaultUriBuilderFactory();
        // Both the template and each expanded variable are encoded. In a variable value, reserved
        // characters are encoded too, so "a/b" is sent as "a%2Fb".
        handler.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.TEMPLATE_AND_VALUES);
        return handler;
    }


    private static ClientHttpRequestFactory getClientHttpRequestFactory() {
        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        try {
            // 使用默认证书及主机名校验生成 SSLConnectionSocketFactory
            SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //连接池管理器
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // At most 100 pooled connections in total and 20 per route.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(20);

        //创建httpClient
        final HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setSSLSocketFactory(sslConnectionSocketFactory)
                .setConnectionManager(connectionManager)
                .disableAutomaticRetries();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build());
        // The connect timeout is 10000 ms. The read timeout of 30 minutes is 1800000 ms, which
        // fits in an int.
        requestFactory.setConnectTimeout((int) Duration.ofSeconds(10).toMillis());
        requestFactory.setReadTimeout((int) Duration.ofMinutes(30).toMillis());
        return requestFactory;
    }

    private static RestTemplateCustomizer restTemplateCustomizer() {
        // The mapper is fetched once per customizer and is set on the JSON converter of each
        // template this customizer configures.
        ObjectMapper objectMapper = ObjectMapperFactory.instance();
        return template -> {
            MappingJackson2HttpMessageConverter jsonConvert = null;

            int xmlConvertIndex = -1;
            int index = 0;
            // A single pass records the index of the last XML converter and the last JSON
            // converter it finds.
            for (HttpMessageConverter<?> convert : template.getMessageConverters()) {
                if (convert instanceof MappingJackson2XmlHttpMessageConverter) {
                    xmlConvertIndex = index;
                }
                if (convert instanceof MappingJackson2HttpMessageConverter) {
                    jsonConvert = (MappingJackson2HttpMessageConverter)convert;
                }
                index++;
            }

            // If no JSON converter was found, a new one built with the shared mapper is appended
            // at the end. Otherwise only its mapper is replaced.
            if (jsonConvert == null) {
                jsonConvert = new MappingJackson2HttpMessageConverter(objectMapper);
                template.getMessageConverters().add(jsonConvert);
            } else {
                jsonConvert.setObjectMapper(objectMapper);
            }

            // 将JSON转换器移到XML转换器之前，优先使用JSON
            if (xmlConvertIndex >= 0 && template.getMessageConverters().indexOf(jsonConvert) > xmlConvertIndex) {
                // Example: with XML at index 5 and JSON at index 7, JSON is removed and reinserted
                // at 5, and XML shifts to 6. Because JSON sits after XML, removing it first leaves
                // index 5 unchanged.
                template.getMessageConverters().remove(jsonConvert);
                template.getMessageConverters().add(xmlConvertIndex, jsonConvert);
            }

        };
    }

    /**
     * Class.forName with initialize set to false checks only that the class can be loaded, without
     * running its static initializers. Any Throwable, including a linkage error, yields false. A
     * null loader falls back to Spring's default class loader.
     */
    private static boolean isPresentClass(@NotBlank String className, ClassLoader classLoader) {
        if (classLoader == null) {
            classLoader = ClassUtils.getDefaultClassLoader();
        }
        try {
            Class.forName(className, false, classLoader);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}
