/*
 * Builds RestTemplate instances whose HTTP client accepts self-signed server certificates and
 * whose JSON converter uses the ObjectMapper from ObjectMapperFactory. The public methods set up a
 * RestTemplateBuilder with a request-factory supplier and a JSON customizer, let an optional
 * caller function adjust that builder, then build the template.
 */
package com.dradanex.boot.auth.util;

import com.dradanex.boot.util.ObjectMapperFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * 自定义构造{@code RestTemplate}
 * <p>
 * 使用自定义的
 * <ul>
 *     <li>自定义{@code ClientHttpRequestFactory}，支持使用自签名的https请求</li>
 *     <li>自定义{@code ObjectMapper}，支持使用指定的JSON解析</li>
 * </ul>
 *
 * @see ObjectMapperFactory
 */
public class RestTemplateFactory {
    private RestTemplateFactory() {
    }

    public static RestTemplate instance() {
        return instance(null);
    }

    /**
     * A null function keeps the defaults. Otherwise the builder it returns is the one built, so it
     * must return the result of its own builder calls, because RestTemplateBuilder methods return
     * new instances rather than changing the argument.
     */
    public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> modifyBuilderFun) {
        RestTemplateBuilder builder = new RestTemplateBuilder()
                .requestFactory(RestTemplateFactory::createRequestFactory)
                .customizers(createJsonCustomizer());
        if (modifyBuilderFun != null) {
            builder = modifyBuilderFun.apply(builder);
        }
        return builder.build();
    }

    private static ClientHttpRequestFactory createRequestFactory() {
        SSLConnectionSocketFactory sslSocketFactory = null;
        try {
            SSLContextBuilder ssLContextBuilder = new SSLContextBuilder();// 获取SSLContext对象
            // A null KeyStore loads the JVM's default trust store, and TrustSelfSignedStrategy
            // also accepts any certificate chain of length one.
            ssLContextBuilder.loadTrustMaterial((KeyStore) null, new TrustSelfSignedStrategy());
            sslSocketFactory = new SSLConnectionSocketFactory(ssLContextBuilder.build(),
                    NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        httpClientBuilder.setSSLSocketFactory(sslSocketFactory);
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClientBuilder.build());

        // Timeouts are given in milliseconds: 10 seconds becomes 10000 for connecting and 60
        // seconds becomes 60000 for reading, so the int cast cannot overflow.
        requestFactory.setConnectTimeout((int) Duration.ofSeconds(10).toMillis());
        requestFactory.setReadTimeout((int) Duration.ofSeconds(60).toMillis());
        return requestFactory;
    }

    private static RestTemplateCustomizer createJsonCustomizer() {
        // The mapper is fetched once per call to instance and is captured by the returned
        // customizer.
        ObjectMapper mapper = ObjectMapperFactory.instance();
        return rest -> {
            // Only the first Jackson converter in the list gets the mapper, and the loop then
            // returns. If none is found, a new one using the mapper is appended at the end, so any
            // earlier converters are tried before it.
            for (HttpMessageConverter<?> converter : rest.getMessageConverters()) {
                if (converter instanceof MappingJackson2HttpMessageConverter) {
                    MappingJackson2HttpMessageConverter jsonConverter = (MappingJackson2HttpMessageConverter) converter;
                    jsonConverter.setObjectMapper(mapper);
                    return;
                }
            }
            rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter(mapper));
        };
    }
}
