/*
 * Adds custom claims to each JWT the authorization server encodes. customize first records the
 * client, taken from the registered client or, when there is none, from the current request's
 * cloudtClientId and cloudtClientProp attributes. It then adds user identity or a client marker,
 * followed by login type and terminal from the authentication. Last, customizeForLoginForm copies
 * the request values named in the configured login token payloads, using obtainParams to find each
 * one.
 */
package com.dradanex.boot.auth.provider.provider;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.config.CloudtOAuth2ClientProperties;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.util.StringUtils;

/**
 * <p>名称：CloudtTokenCustomizer</p>
 * <p>说明：Token自定义处理</p>
 */
public class CloudtTokenCustomizer implements OAuth2TokenCustomizer<JwtEncodingContext> {

    private static final Logger logger = LoggerFactory.getLogger(CloudtTokenCustomizer.class);

    /**
     * Supplies login.tokenPayloads, the names of request values that are copied into the token.
     */
    private final AuthorizationProviderProperties authorizationProviderProperties;

    public CloudtTokenCustomizer(AuthorizationProviderProperties authorizationProviderProperties) {
        this.authorizationProviderProperties = authorizationProviderProperties;
    }

    /**
     * Writes into the context's claims builder; setting a claim name that is already present
     * replaces its earlier value.
     */
    @Override
    public void customize(JwtEncodingContext context) {
        Authentication authentication = context.getPrincipal();
        Object principal = authentication.getPrincipal();
        JwtClaimsSet.Builder claims = context.getClaims();

        // 自定义token中claims信息
        RegisteredClient client = context.getRegisteredClient();
        // With a registered client, yst_cli is its client id, and yst_au_tt carries its "tenant"
        // client setting when that setting has text.
        if (client != null) {
            claims.claim("yst_cli", client.getClientId());
            String tenants = client.getClientSettings().getSetting("tenant");
            if (StringUtils.hasText(tenants)) {
                claims.claim("yst_au_tt", tenants);
            }
        } else {
            // Without a registered client, client data comes only from request attributes; with no
            // request or no client id, no client claim is written.
            HttpServletRequest request = HttpServletUtil.currentRequest();
            if (request != null) {
                String clientId = (String) request.getAttribute("cloudtClientId");
                CloudtOAuth2ClientProperties clientProp = (CloudtOAuth2ClientProperties) request.getAttribute("cloudtClientProp");
                if (StringUtils.hasText(clientId)) {
                    // A missing clientProp counts as an inner client. For an outer client, its own
                    // id goes to yst_o_cli, and yst_cli is set only when a non-blank inner client
                    // is referenced.
                    if (clientProp == null || !clientProp.isOuterClient()) {
                        claims.claim("yst_cli", clientId);
                    } else {
                        claims.claim("yst_o_cli", clientId);
                        if (StrUtil.isNotBlank(clientProp.getRefInnerClient())) {
                            claims.claim("yst_cli", clientProp.getRefInnerClient());
                        }
                    }
                }
            }
        }
        // User principals get name, user id, an optional tenant id and an optional cas user id,
        // with yst_pt set to "us"; any other principal is marked "cli".
        if (principal instanceof GeneralUserDetails) {
            GeneralUserDetails userDetails = (GeneralUserDetails) principal;
            claims.claim("yst_un", userDetails.getUsername());
            claims.claim("yst_ui", userDetails.getUser().getId());
            if (userDetails.getTenant() != null) {
                claims.claim("yst_ti", userDetails.getTenant().getId());
            }
            if (userDetails.getUser().getCasUserId() != null) {
                claims.claim("yst_cui", userDetails.getUser().getCasUserId());
            }
            claims.claim("yst_pt", "us");
        } else {
            claims.claim("yst_pt", "cli");
        }
        if (authentication instanceof AbstractCustomAuthenticationToken) {
            AbstractCustomAuthenticationToken cusAuth = (AbstractCustomAuthenticationToken) authentication;
            claims.claim("yst_lt", cusAuth.loginType().getType());
            // A null terminal is stored as an empty string rather than left out.
            claims.claim("yst_t", cusAuth.getTerminal() == null ? "" : cusAuth.getTerminal().name());
        }

        // 账号密码登录时需要参数
        this.customizeForLoginForm(claims);
    }

    /**
     * Returns without change when the payload list is empty; a missing request is only logged.
     */
    private void customizeForLoginForm(JwtClaimsSet.Builder claims) {
        if (CollUtil.isEmpty(authorizationProviderProperties.getLogin().getTokenPayloads())) {
            return;
        }

        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request == null) {
            logger.warn("当前请求为空");
            return;
        }

        for (String paramName : authorizationProviderProperties.getLogin().getTokenPayloads()) {
            String[] values = this.obtainParams(request, paramName);
            if (ArrayUtil.isEmpty(values)) {
                Object obj = request.getAttribute(paramName);
                continue;
            }

            // Blank strings are dropped, and names left with no values are skipped. For example,
            // {"a", " ", "b"} becomes {"a", "b"} and is stored as an array, while {" ", "x"}
            // leaves one value stored as the plain string "x".
            values = Arrays.stream(values).filter(CharSequenceUtil::isNotBlank)
                    .toArray(String[]::new);

            if (values.length == 0) {
                continue;
            }

            if (values.length == 1) {
                claims.claim(paramName, values[0]);
                continue;
            }
            claims.claim(paramName, values);
        }
    }

    /**
     * Request parameters win over an attribute of the same name. An attribute is turned into
     * strings when it is a String, an array or a Collection; anything else gives null, so the
     * caller skips that name.
     */
    private String[] obtainParams(HttpServletRequest request, String paramName) {
        String[] values = request.getParameterValues(paramName);
        if (ArrayUtil.isNotEmpty(values)) {
            return values;
        }
        Object attribute = request.getAttribute(paramName);
        if (attribute == null) {
            return null;
        }

        if (attribute instanceof String) {
            return new String[]{(String) attribute};
        }

        if (attribute.getClass().isArray()) {
            return Arrays.stream((Object[]) attribute)
                    .map(Object::toString)
                    .toArray(String[]::new);
        }

        if (attribute instanceof Collection) {
            return ((Collection<Object>) attribute).stream()
                    .map(Object::toString)
                    .toArray(String[]::new);
        }
        return null;
    }


}
