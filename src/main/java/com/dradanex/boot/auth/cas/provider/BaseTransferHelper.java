package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.cas.task.ClientTokenHolder;
import com.dradanex.boot.auth.common.AuthSdkConstant;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.boot.util.RestTemplateFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * 统一身份认证中心接口调用的基类，请求携带客户端token
 */
public abstract class BaseTransferHelper {
    private static final Logger LOG = LoggerFactory.getLogger(BaseTransferHelper.class);

    private final String authServer;
    private final RestTemplate restTemplate = RestTemplateFactory.dynamicInstance(null, AuthSdkConstant.serverName);
    private final ObjectMapper objectMapper = ObjectMapperFactory.instance();

    /**
     * 查询结果的缓存
     */
    private final Cache<String, Object> resultCache = Caffeine.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(Duration.ofMinutes(1))
            .build();

    protected BaseTransferHelper(String authServer) {
        this.authServer = authServer == null ? "" : StringUtils.trimTrailingCharacter(authServer, '/');
    }

    /**
     * 清除查询结果的缓存（数据变更后）
     */
    protected void clearCache() {
        resultCache.invalidateAll();
    }

    /**
     * 操作人信息：应用编码及当前用户
     *
     * @return 操作人信息
     */
    protected String createUpdaterInfo() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return CloudtAppHolder.getAppCode() + ":" + (authentication == null ? "" : authentication.getName());
    }

    /**
     * 调用接口
     *
     * @param uri      地址（相对认证服务）
     * @param method   请求方式
     * @param entity   请求体及请求头
     * @param typeRef  结果类型
     * @param uriVars  地址参数
     * @param <T>      结果类型
     * @return 结果
     */
    protected <T> T remoteExchange(String uri, HttpMethod method, HttpEntity<?> entity, TypeReference<T> typeRef,
                                   Object... uriVars) {
        try {
            ResponseEntity<String> resp;
            try {
                resp = exchangeWithClientToken(uri, method, entity, uriVars);
            } catch (HttpClientErrorException.Unauthorized e) {
                // 客户端token已失效：刷新后重试一次
                ClientTokenHolder.refresh();
                resp = exchangeWithClientToken(uri, method, entity, uriVars);
            }
            return objectMapper.readValue(resp.getBody(), typeRef);
        } catch (Exception e) {
            LOG.error("调用统一身份认证中心异常：{}", uri, e);
            throw new IllegalStateException("调用统一身份认证中心失败", e);
        }
    }

    private ResponseEntity<String> exchangeWithClientToken(String uri, HttpMethod method, HttpEntity<?> entity, Object... uriVars) {
        HttpHeaders headers = new HttpHeaders();
        if (entity != null) {
            headers.addAll(entity.getHeaders());
        }
        OAuthToken token = ClientTokenHolder.getToken();
        if (token != null) {
            headers.set(HttpHeaders.AUTHORIZATION, token.getTokenType() + " " + token.getAccessToken());
        }
        return restTemplate.exchange(authServer + uri, method,
                new HttpEntity<>(entity == null ? null : entity.getBody(), headers), String.class, uriVars);
    }

    /**
     * 调用接口，结果缓存一分钟
     *
     * @see #remoteExchange(String, HttpMethod, HttpEntity, TypeReference, Object...)
     */
    @SuppressWarnings("unchecked")
    protected <T> T remoteExchangeCacheable(String uri, HttpMethod method, HttpEntity<?> entity, TypeReference<T> typeRef,
                                            Object... uriVars) {
        String key = method + ":" + uri + ":" + Arrays.toString(uriVars);
        return (T) resultCache.get(key, k -> remoteExchange(uri, method, entity, typeRef, uriVars));
    }
}
