/*
 * Turns an OIDC single sign-on callback into an internal authentication token by running the
 * authorization-code exchange against an external server. convert reads the code from the request,
 * queryAccessToken posts it with client credentials and a redirect URI to the token endpoint, and
 * queryUsername calls the user-info endpoint with that bearer token and pulls the username out by
 * a configured path. A blank result at any step stops the flow with an exception, so a token is
 * returned only when all three steps yield a value.
 */
package com.dradanex.boot.auth.provider.sso2.support.convert;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.auth.provider.sso2.common.SsoTypeEnum;
import com.dradanex.boot.auth.provider.sso2.support.convert.properties.OidcSsoConvertProperty;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.boot.util.RestTemplateHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 认证服务器方式处理
 *
 */
public class OidcSsoAuthenticationConvert extends BasePlainSsoAuthenticationConvert {

    /**
     * One helper per converter instance, shared by both outbound calls.
     */
    private final RestTemplateHelper restTemplateHelper = RestTemplateHelper.instance(RestTemplateFactory.instance());

    @Override
    public SsoTypeEnum supportType() {
        return SsoTypeEnum.OIDC;
    }

    @Override
    public <T extends SsoConvertProperty> Class<T> propertyType() {
        // The unchecked cast lets callers bind any SsoConvertProperty subtype to T, but the class
        // handed back is always OidcSsoConvertProperty, which convert later casts its argument
        // back to.
        return (Class<T>) OidcSsoConvertProperty.class;
    }

    @Nullable
    @Override
    public <T extends SsoConvertProperty> InternalAuthenticationGranter.InternalAuthenticationToken convert(HttpServletRequest request, HttpServletResponse response, T properties) {
        // Any other property type fails here with ClassCastException.
        OidcSsoConvertProperty props = (OidcSsoConvertProperty) properties;

        // Holds the authorization code, read from wherever paramIn says the parameter lives.
        String value = getParam(request, props.getParamName(), props.getParamIn());

        if (CharSequenceUtil.isBlank(value)) {
            // Rejects a blank code before any network call is made.
            throw new IllegalArgumentException("参数为空:" + props.getParamName());
        }

        String accessToken = queryAccessToken(request, value, props);
        if (CharSequenceUtil.isBlank(accessToken)) {
            throw new BusinessException("查询认证服务器的授权token为空");
        }

        String username = queryUsername(accessToken, props);
        if (CharSequenceUtil.isBlank(username)) {
            throw new BusinessException("授权账户为空");
        }

        // Pairs the configured id type with the remote username for the internal granter.
        return new InternalAuthenticationGranter.InternalAuthenticationToken(props.getIdType(), username);
    }

    private String queryUsername(String accessToken, OidcSsoConvertProperty props) {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(4);
        headers.add("Authorization", "Bearer " + accessToken);

        Map<String, Object> userInfo = restTemplateHelper.exchange(props.getUserInfoEndpoint(), HttpMethod.GET,
                new HttpEntity<>(null, headers), new ParameterizedTypeReference<HashMap<String, Object>>() {
                });

        // A null or empty body becomes null, which convert reports as an empty account.
        if (CollUtil.isEmpty(userInfo)) {
            return null;
        }

        return getValueByPath(props.getUserInfoParamPath(), userInfo);
    }

    private String queryAccessToken(HttpServletRequest request, String code, OidcSsoConvertProperty props) {
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", props.getAuthClientId());
        postParam.add("client_secret", props.getAuthClientSecret());
        postParam.add("grant_type", AuthorizationGrantType.AUTHORIZATION_CODE.getValue());
        postParam.add("code", code);

        // A redirect URI sent with the request wins; the configured one is only a fallback. OAuth
        // token endpoints usually require it to match the one used when the code was issued.
        String redirectUri = getParam(request, props.getRedirectUriParam(), props.getParamIn());
        if (CharSequenceUtil.isBlank(redirectUri)) {
            redirectUri = props.getRedirectUri();
        }

        // Hutool's Assert throws IllegalArgumentException when neither source gave a value.
        Assert.notBlank(redirectUri, "redirectUri为空");
        postParam.add("redirect_uri", redirectUri);

        // All form values are strings, so the MultiValueMap body goes out as form data.
        Map<String, Object> resp = restTemplateHelper.exchange(props.getAccessTokenEndpoint(), HttpMethod.POST, new HttpEntity<>(postParam),
                new ParameterizedTypeReference<HashMap<String, Object>>() {
                });

        if (CollUtil.isEmpty(resp)) {
            return null;
        }

        // A missing access_token yields null, and convert then raises BusinessException; a
        // non-string value would throw ClassCastException instead.
        return (String) resp.get(OAuth2ParameterNames.ACCESS_TOKEN);
    }
}
