/*
 * Turns a ticket taken from the request into an internal authentication token by exchanging it at
 * a configured user-info endpoint. convert reads the ticket parameter, and getUsername sends it
 * together with the configured extra attributes in the query string, a form or a JSON body,
 * depending on userInfoParamIn. The username is either the whole response text or a value taken
 * from the parsed JSON at userInfoParamPath. A single RestTemplateHelper is created with the
 * converter and reused for every request.
 */
package com.dradanex.boot.auth.provider.sso2.support.convert;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.auth.provider.sso2.common.SsoTypeEnum;
import com.dradanex.boot.auth.provider.sso2.support.convert.properties.TicketSsoConvertProperty;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.boot.util.RestTemplateHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 非标准Oauth2方式处理
 *
 */
public class TicketSsoAuthenticationConvert extends BasePlainSsoAuthenticationConvert {

    /**
     * Built once per converter instance and shared by all calls to getUsername.
     */
    private final RestTemplateHelper restTemplateHelper = RestTemplateHelper.instance(RestTemplateFactory.instance());

    @Override
    public SsoTypeEnum supportType() {
        return SsoTypeEnum.TICKET;
    }

    @Override
    public <T extends SsoConvertProperty> Class<T> propertyType() {
        return (Class<T>) TicketSsoConvertProperty.class;
    }

    @Nullable
    @Override
    public <T extends SsoConvertProperty> InternalAuthenticationGranter.InternalAuthenticationToken convert(HttpServletRequest request, HttpServletResponse response, T properties) {
        // Unchecked cast: properties of any other type throw ClassCastException here.
        TicketSsoConvertProperty props = (TicketSsoConvertProperty) properties;

        String value = getParam(request, props.getParamName(), props.getParamIn());

        if (CharSequenceUtil.isBlank(value)) {
            throw new IllegalArgumentException("参数为空:" + props.getParamName());
        }

        // An empty endpoint response also ends up here as a blank username.
        String username = getUsername(value, props);
        if (CharSequenceUtil.isBlank(username)) {
            throw new BusinessException("授权账户为空");
        }

        return new InternalAuthenticationGranter.InternalAuthenticationToken(props.getIdType(), username);
    }

    private String getUsername(String ticket, TicketSsoConvertProperty props) {
        // The ticket parameter name is required before any request is built.
        Assert.notBlank(props.getTicketParamName(), "ticket参数名称为空");

        String url = props.getUserInfoEndpoint();
        HttpHeaders headers = new HttpHeaders();
        Map<String, Object> body = new HashMap<>();
        Object requestBody = body;

        // Switching on a null getUserInfoParamIn throws NullPointerException before the default
        // branch is reached.
        switch (props.getUserInfoParamIn()) {
            case QUERY:
                // For QUERY, the ticket and attributes go into the URL and the body is set to
                // null, so only headers are sent with the request.
                url = expendUrl(url, ticket, props);
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                requestBody = null;
                break;
            case FORM:
                expandBody(body, ticket, props);
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                // A LinkedMultiValueMap lets the form be written as url-encoded pairs, one value
                // per key.
                LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
                body.forEach(form::add);
                requestBody = form;
                break;
            case BODY:
                expandBody(body, ticket, props);
                headers.setContentType(MediaType.APPLICATION_JSON);
                // For BODY, the plain map stays as the request body and is sent as JSON.
                break;
            default:
                throw new IllegalArgumentException("不支持的参数位置:" + props.getUserInfoParamIn());
        }

        // The response is always read as raw text, whatever its content type.
        String resp = restTemplateHelper.exchange(url, props.getUserInfoMethod(),
                new HttpEntity<>(requestBody, headers), new ParameterizedTypeReference<String>() {
                });

        // With no path configured, the raw text is the username: an endpoint answering "alice"
        // gives "alice".
        if (CharSequenceUtil.isBlank(resp) || CharSequenceUtil.isBlank(props.getUserInfoParamPath())) {
            return resp;
        }

        // The response must parse as a JSON object; the supplier gives the error message used for
        // this step.
        Map<String, Object> jsonResp = JSONUtil.json2Obj(resp,
                new TypeReference<Map<String, Object>>() {
                }, true, () -> "解析用户信息响应内容异常");
        // The inherited getValueByPath picks the username out of the parsed map.
        return getValueByPath(props.getUserInfoParamPath(), jsonResp);
    }

    private String expendUrl(String url, String ticket, TicketSsoConvertProperty props) {
        // An endpoint ".../user" with ticketParamName "ticket" and attribute appId=a1 becomes
        // ".../user?ticket=T&appId=a1"; fromHttpUrl accepts only http or https URLs.
        UriComponentsBuilder urlBuilder = UriComponentsBuilder.fromHttpUrl(url).queryParam(props.getTicketParamName(), ticket);
        if (CollUtil.isNotEmpty(props.getUserInfoAttributeMap())) {
            props.getUserInfoAttributeMap().forEach(urlBuilder::queryParam);
        }
        return urlBuilder.toUriString();
    }

    private void expandBody(Map<String, Object> body, String ticket, TicketSsoConvertProperty props) {
        // The ticket is put in first, so an attribute whose key equals the ticket parameter name
        // replaces it.
        body.put(props.getTicketParamName(), ticket);
        if (CollUtil.isNotEmpty(props.getUserInfoAttributeMap())) {
            body.putAll(props.getUserInfoAttributeMap());
        }
    }
}
