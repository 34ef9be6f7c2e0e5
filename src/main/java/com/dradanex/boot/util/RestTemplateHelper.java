package com.dradanex.boot.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate调用的辅助
 */
public class RestTemplateHelper {
    private static final Logger log = LogManager.getLogger(RestTemplateHelper.class);

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper = ObjectMapperFactory.instance();

    private RestTemplateHelper(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public static RestTemplateHelper instance(RestTemplate restTemplate) {
        return new RestTemplateHelper(restTemplate);
    }

    /**
     * 调用接口，响应内容按JSON解析（不论响应的内容类型）；调用或解析失败时返回null
     *
     * @param url        地址
     * @param method     请求方式
     * @param httpEntity 请求体及请求头
     * @param typeRef    结果类型
     * @param <T>        结果类型
     * @return 结果，失败时为null
     */
    public <T> T exchangeSafely(String url, HttpMethod method, HttpEntity<?> httpEntity, TypeReference<T> typeRef) {
        try {
            ResponseEntity<String> resp = restTemplate.exchange(url, method, httpEntity, String.class);
            if (resp.getBody() == null) {
                return null;
            }
            return objectMapper.readValue(resp.getBody(), typeRef);
        } catch (Exception e) {
            log.error("调用接口失败：{}", url, e);
            return null;
        }
    }

    /**
     * 调用接口
     *
     * @param url        地址
     * @param method     请求方式
     * @param httpEntity 请求体及请求头
     * @param typeRef    结果类型
     * @param <T>        结果类型
     * @return 结果
     */
    public <T> T exchange(String url, HttpMethod method, HttpEntity<?> httpEntity, ParameterizedTypeReference<T> typeRef) {
        return restTemplate.exchange(url, method, httpEntity, typeRef).getBody();
    }
}
