/*
 * Wraps the converter that turns client-credentials token requests into authentications with a
 * per-client rate-limit check. accept scans the converter list for the first
 * OAuth2ClientCredentialsAuthenticationConverter and replaces it in place with
 * AccessTokenRequestLimit, which holds the original and delegates to it. For a client_credentials
 * request with a non-blank client_id and a positive configured interval, the wrapper reads that
 * client's last request time from Redis and rejects the request if it came sooner than the
 * interval. Every other request goes straight to the wrapped converter.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.converter;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.tool.RedisHelper;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2ClientCredentialsAuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationConverter;

public class OAuth2AccessTokenRequestConvertersConsumer implements Consumer<List<AuthenticationConverter>> {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2AccessTokenRequestConvertersConsumer.class);

    private final RedisHelper redisHelper;
    private final AuthorizationProperties authorizationProperties;

    public OAuth2AccessTokenRequestConvertersConsumer(RedisHelper redisHelper,
                                                      AuthorizationProperties authorizationProperties) {
        this.redisHelper = redisHelper;
        this.authorizationProperties = authorizationProperties;
    }

    @Override
    public void accept(List<AuthenticationConverter> authenticationConverters) {
        // A null or empty list is left untouched.
        if (CollUtil.isEmpty(authenticationConverters)) {
            return;
        }
        // An index of -1 means no match. Because the loop breaks on a match, converter then holds
        // the matching element; otherwise it holds the last element, which is never used.
        int index = -1;
        AuthenticationConverter converter = null;

        // 查找适合的处理器
        for (int i = 0; i < authenticationConverters.size(); i++) {
            converter = authenticationConverters.get(i);
            // Only the first client-credentials converter is wrapped; any later ones stay as they
            // are.
            if (converter instanceof OAuth2ClientCredentialsAuthenticationConverter) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            // Replacing in place keeps the converter's position in the chain. The list must
            // support set, or this call throws.
            authenticationConverters.set(index, new AccessTokenRequestLimit(converter, redisHelper, authorizationProperties));
        }
    }

    /**
     * A decorator that adds the interval check in front of the wrapped converter's own conversion.
     */
    static class AccessTokenRequestLimit implements AuthenticationConverter {
        private final AuthenticationConverter original;
        private final RedisHelper redisHelper;
        private final AuthorizationProperties authorizationProperties;

        public AccessTokenRequestLimit(AuthenticationConverter original,
                                       RedisHelper redisHelper,
                                       AuthorizationProperties authorizationProperties) {
            this.original = original;
            this.redisHelper = redisHelper;
            this.authorizationProperties = authorizationProperties;
        }

        @Override
        public Authentication convert(HttpServletRequest request) {

            String grantType = request.getParameter(OAuth2ParameterNames.GRANT_TYPE);
            String clientId = request.getParameter(OAuth2ParameterNames.CLIENT_ID);
            // Other grant types, and requests with a blank client_id, skip the limit entirely.
            if (AuthorizationGrantType.CLIENT_CREDENTIALS.getValue().equals(grantType)
                    && StrUtil.isNotBlank(clientId)) {

                Duration rateLimit = authorizationProperties.getTokenRequestRateLimit();
                // A null, zero or negative interval turns the limit off.
                if ((rateLimit != null) && !rateLimit.isNegative() && !rateLimit.isZero()) {
                    // The stored value is read as a String of epoch milliseconds. If there is no
                    // value or it is blank, no earlier time is recorded, so the request is
                    // allowed.
                    String lastReqTime = (String) redisHelper.execute(redisUtils -> redisUtils.get("cloudtOAuth2AccessTokenCreateTime:" + clientId));
                    if (StrUtil.isNotBlank(lastReqTime)) {
                        long current = System.currentTimeMillis();
                        // A non-numeric stored value makes parseLong throw NumberFormatException.
                        // Example: with a 5 s limit (5000 ms) and a last time of 1000, a request
                        // at 4000 gives a diff of 3000 and is rejected. At 6000 the diff is 5000,
                        // which is not below the limit, so the request passes.
                        long diff = current - Long.parseLong(lastReqTime);
                        logger.info("请求时间间隔：{}, {}, {}", clientId, lastReqTime, diff);

                        if (diff < rateLimit.toMillis()) {
                            throw new OAuth2AuthenticationException(new OAuth2Error("access_denied", "请求太过频繁", ""));
                        }
                    }
                }

            }
            // Reached only when the request passed or skipped the check. The wrapped converter
            // still decides what the request becomes.
            return original.convert(request);
        }
    }
}
