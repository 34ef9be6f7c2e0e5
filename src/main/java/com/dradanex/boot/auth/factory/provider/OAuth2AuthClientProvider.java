/*
 * Obtains an access token with the OAuth2 client-credentials grant. It POSTs the client id and
 * secret to the configured token URL and turns the JSON response into an AuthResult that places
 * the token in the Authorization header. The response's expires_in becomes the result's TTL, which
 * AuthClientHolder uses as the cache lifetime when a propKey is set.
 */
package com.dradanex.boot.auth.factory.provider;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.auth.factory.common.AuthClientProvider;
import com.dradanex.boot.auth.factory.common.AuthResult;
import com.dradanex.boot.auth.factory.common.constant.TokenPositionEnum;
import com.dradanex.boot.auth.factory.provider.properties.OAuth2AuthProperty;
import com.dradanex.boot.util.RestTemplateFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class OAuth2AuthClientProvider implements AuthClientProvider<OAuth2AuthProperty> {
    /**
     * One RestTemplate per provider instance, reused for every token request.
     */
    private final RestTemplate restTemplate = RestTemplateFactory.instance();

    @Override
    public String code() {
        // Must equal the authClientType string callers pass to AuthClientHolder, since the lookup
        // compares exactly.
        return "OAuth2";
    }

    @Override
    public String name() {
        return "OAuth2";
    }

    @Override
    public Class<OAuth2AuthProperty> propertyClass() {
        return OAuth2AuthProperty.class;
    }

    @Override
    public AuthResult authenticate(OAuth2AuthProperty property) {
        Assert.notBlank(property.getTokenUrl(), "tokenUrl为空");
        // The capacity of 8 is only a sizing hint; three fields are added.
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("grant_type", "client_credentials");
        postParam.add("client_id", property.getClientId());
        postParam.add("client_secret", property.getClientSecret());

        ResponseEntity<Map<String,Object>> authResult = null;
        try {
            authResult = restTemplate.exchange(
                    property.getTokenUrl(),
                    HttpMethod.POST,
                    new HttpEntity<>(postParam, null),
                    new ParameterizedTypeReference<Map<String,Object>>() {});
        } catch (Exception e) {
            // Any exception from the exchange is wrapped with its cause kept, so callers see one
            // runtime exception type.
            throw new RuntimeException("获取认证Token异常", e);
        }

        // A response without a body fails, with the status code in the message.
        if (authResult.getBody() == null) {
            throw new RuntimeException("获取认证Token失败：" + authResult.getStatusCode());
        }
        Map<String,Object> tokenResult = authResult.getBody();

        AuthResult result = new AuthResult();
        result.setTokenPosition(TokenPositionEnum.HEADER);
        result.setTokenName("Authorization");
        // A missing token_type defaults to Bearer and a missing access_token to empty; token_type
        // bearer and access_token abc give "bearer abc".
        result.setTokenValue(tokenResult.getOrDefault("token_type", "Bearer").toString()
                + " "
                + tokenResult.getOrDefault("access_token", "").toString());
        // expires_in is read through toString so it parses whether it arrives as a number or a
        // string; when absent the TTL is zero seconds, and 7200 gives two hours.
        int ttl = Integer.parseInt(tokenResult.getOrDefault("expires_in", 0).toString());
        result.setTtl(Duration.ofSeconds(ttl));
        // Extra is set to an empty map rather than left null.
        result.setExtra(Collections.emptyMap());
        return result;
    }
}
