/*
 * Builds RestTemplate objects that send requests through an Apache HttpClient with a 10-second
 * connect timeout and a 60-second read timeout, and that convert JSON with the ObjectMapper from
 * ObjectMapperFactory. instance wires the request factory and the JSON customizer into a
 * RestTemplateBuilder, lets an optional callback change the builder, then builds. The customizer
 * either reconfigures the template's existing Jackson converter or appends a new one.
 */
package com.dradanex.boot.auth.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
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

public class RestTemplateFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private RestTemplateFactory() {
	}

	/**
	 * 构造{@link org.springframework.web.client.RestTemplate}对象
	 *
	 * @return {@link org.springframework.web.client.RestTemplate}对象
	 */
	public static RestTemplate instance() {
		return instance(null);
	}

	/**
	 * 构造{@link org.springframework.web.client.RestTemplate}对象，通过回调函数进行自定义
	 *
	 * @param restTemplateBuilderFunction 回调函数
	 * @return {@link org.springframework.web.client.RestTemplate}对象
	 */
	public static RestTemplate instance(Function<RestTemplateBuilder, RestTemplateBuilder> restTemplateBuilderFunction) {
		// The request factory is given as a supplier, so the builder calls
		// getClientHttpRequestFactory each time it builds.
		RestTemplateBuilder builder = new RestTemplateBuilder()
				.requestFactory(RestTemplateFactory::getClientHttpRequestFactory)
				.customizers(restTemplateCustomizer());
		if (restTemplateBuilderFunction != null) {
			// The returned builder must be kept, because RestTemplateBuilder methods return a new
			// builder rather than changing this one.
			builder = restTemplateBuilderFunction.apply(builder);
		}
		return builder.build();
	}

	private static ClientHttpRequestFactory getClientHttpRequestFactory() {
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		try {
			// 信任自签名证书，不校验主机名
			SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
			sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build(), NoopHostnameVerifier.INSTANCE);
		} catch (Exception e) {
			// After a failure the exception is only printed, and the still-null socket factory is
			// passed to the client builder below.
			e.printStackTrace();
		}
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		requestFactory.setHttpClient(httpClientBuilder.build());
		// The setters take int milliseconds, so 10 seconds becomes 10000 and 60 seconds becomes
		// 60000.
		requestFactory.setConnectTimeout((int) Duration.ofSeconds(10).toMillis());
		requestFactory.setReadTimeout((int) Duration.ofSeconds(60).toMillis());
		return requestFactory;
	}

	private static RestTemplateCustomizer restTemplateCustomizer() {
		// The ObjectMapper is fetched once per customizer, that is once per instance call.
		ObjectMapper objectMapper = ObjectMapperFactory.instance();
		return template -> {
			for (HttpMessageConverter<?> convert : template.getMessageConverters()) {
				// 支持JSON类型
				if (convert instanceof MappingJackson2HttpMessageConverter) {
					((MappingJackson2HttpMessageConverter) convert).setObjectMapper(objectMapper);
					// Only the first Jackson converter is reconfigured, and nothing is appended.
					return;
				}
			}
			// Reached only when the template has no Jackson converter; the new one goes last, so
			// earlier converters are tried first.
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter(objectMapper));
		};
	}
}
