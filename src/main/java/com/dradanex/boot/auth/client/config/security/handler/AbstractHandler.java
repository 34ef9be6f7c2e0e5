/*
 * Shared base for security handlers that write JSON responses, issue redirects, read saved
 * requests and log request details. Responses are serialized with a lazily obtained ObjectMapper,
 * which is taken from the Spring context or else from ObjectMapperFactory, then kept in a field.
 * The redirect helpers rebuild a saved request's target under an optional URL prefix. The
 * getUrlPrefix overloads choose that prefix in a fixed order: the authSvr parameter, the
 * configured redirect prefix, the origin part of the Referer header, and finally the request's own
 * URL with its path removed. The X-Auth-Redirect header lets a client switch redirects off.
 */
package com.dradanex.boot.auth.client.config.security.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.URLUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public abstract class AbstractHandler {
    private static final Logger log = LogManager.getLogger(AbstractHandler.class);

    /**
     * Spring's default strategy, used by both sendRedirect overloads.
     */
    protected final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    /**
     * Filled on first use by getObjectMapper and reused afterwards.
     */
    private ObjectMapper objectMapper;

    /**
     * 输出到响应流
     *
     * @param response   HttpServletResponse
     * @param result     JSON
     * @throws IOException 写入响应失败
     */
    protected void writeResponse(@NonNull HttpServletResponse response, @NonNull Object result) throws IOException {
        this.writeResponse(response, result, HttpStatus.OK);
    }

    /**
     * 输出到响应流
     *
     * @param response   HttpServletResponse
     * @param result     JSON
     * @param httpStatus HttpStatus 状态码
     * @throws IOException 写入响应失败
     */
    protected void writeResponse(@NonNull HttpServletResponse response, @NonNull Object result, HttpStatus httpStatus) throws IOException {
        // Encoding, content type and status are set before getWriter is called, so the UTF-8
        // charset applies to the writer; a null status falls back to 200.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(httpStatus == null ? HttpStatus.OK.value() : httpStatus.value());
        String content = null;
        try {
            // Strings are written unchanged; any other object is pretty-printed as JSON.
            content = result instanceof String
                    ? (String) result
                    : getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(result);
        } catch (JsonProcessingException e) {
            log.error("返回response异常：", e);
            // On a serialization failure, the body becomes the message of the underlying cause, or
            // of the exception itself when there is no cause, still sent under the chosen status.
            content = ObjectUtil.defaultIfNull(e.getCause(), e).getMessage();
        }
        // try-with-resources closes the writer after the single write, ending the body; write
        // failures are logged and rethrown to the caller.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(content);
        } catch (IOException e) {
            log.error("返回结果失败：", e);
            throw e;
        }
    }

    /**
     * 重定向
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param url 地址
     * @throws IOException 重定向失败
     */
    protected void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        // DefaultRedirectStrategy prefixes the context path to relative URLs before calling
        // response.sendRedirect.
        redirectStrategy.sendRedirect(request, response, url);
    }

    /**
     * 重定向
     *
     * @param uriPrefix uri前缀
     * @param savedRequest DefaultSavedRequest
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException 重定向失败
     */
    protected void sendRedirect(String uriPrefix, DefaultSavedRequest savedRequest,
                                HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Without a prefix, the saved request's own redirect URL is used unchanged.
        if (!StringUtils.hasText(uriPrefix)) {
            sendRedirect(request, response, savedRequest.getRedirectUrl());
            return;
        }
        String url = obtainRedirectUrl(uriPrefix, savedRequest);
        sendRedirect(request, response, url);
    }

    /**
     * 获取重定向地址
     *
     * @param uriPrefix uri前缀
     * @param savedRequest DefaultSavedRequest
     * @return 地址
     */
    protected String obtainRedirectUrl(String uriPrefix, DefaultSavedRequest savedRequest) {
        if (!StringUtils.hasText(uriPrefix)) {
            return savedRequest.getRedirectUrl();
        }
        if (uriPrefix.endsWith("/")) {
            uriPrefix = uriPrefix.substring(0, uriPrefix.length() - 1);
        }
        String queryString = StringUtils.hasText(savedRequest.getQueryString()) ? "?" + savedRequest.getQueryString() : "";
        return uriPrefix + savedRequest.getRequestURI() + queryString;
    }

    protected boolean supportRedirect(HttpServletRequest request) {
        String redirect = request.getHeader("X-Auth-Redirect");
        // Redirects are on by default; only a header that is present with a value other than
        // "true" (in any case) turns them off.
        return redirect == null || "true".equalsIgnoreCase(redirect);
    }

    protected boolean supportRedirect(SavedRequest request) {
        List<String> redirect = request.getHeaderValues("X-Auth-Redirect");
        // Saved-request variant: a missing header means redirect, and otherwise one "true" value
        // among repeated headers is enough.
        if (CollectionUtils.isEmpty(redirect)) {
            return true;
        }
        for (String s : redirect) {
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打印请求参数，用于调试
     *
     * @param request HttpServletRequest
     */
    protected void printParameters(HttpServletRequest request) {
        // Query and form parameters are read at once; only their serialization is deferred, and a
        // serialization failure logs the error and prints an empty string.
        MultiValueMap<String, String> parametersQuery = HttpServletUtil.getQueryParameters(request);
        // 使用 lambda 延迟序列化，仅在输出日志时才执行
        log.info("查询参数：{}",
                () -> {
                    try {
                        return this.getObjectMapper().writeValueAsString(parametersQuery);
                    } catch (JsonProcessingException e) {
                        log.error(request.getRequestURI() + "打印参数异常：", e);
                    }
                    return "";
                });

        MultiValueMap<String, String> parametersForm = HttpServletUtil.getFormParameters(request);
        log.info("表单参数：{}",
                () -> {
                    try {
                        return this.getObjectMapper().writeValueAsString(parametersForm);
                    } catch (JsonProcessingException e) {
                        log.error(request.getRequestURI() + "打印参数异常：", e);
                    }
                    return "";
                });
    }

    /**
     * 打印请求 headers，用于调试
     *
     * @param request HttpServletRequest
     */
    protected void printHeaders(HttpServletRequest request) {
        // Headers are collected at once; if serialization fails, the error is logged and an empty
        // string is printed.
        MultiValueMap<String, String> headers = HttpServletUtil.getHeaders(request);
        log.info("请求头：{}",
                () -> {
                    try {
                        return this.getObjectMapper().writeValueAsString(headers);
                    } catch (JsonProcessingException e) {
                        log.error(request.getRequestURI() + "打印请求头异常：", e);
                    }
                    return "";
                });
    }

    /**
     * 获取请求参数
     *
     * @param request DefaultSavedRequest
     * @return 请求参数 Map
     */
    protected Map<String, String[]> getParameterMap(DefaultSavedRequest request) {
        // The saved parameters are preferred; the query string is parsed only when that map is
        // null or empty.
        Map<String, String[]> parameterMap = request.getParameterMap();
        if (CollUtil.isNotEmpty(parameterMap)) {
            return parameterMap;
        }

        String queryStr = request.getQueryString();
        parameterMap = new HashMap<>(32);
        if (StringUtils.hasText(queryStr)) {
            // Each pair is split at its first "=" and URL-decoded, and repeated keys accumulate:
            // "a=1&a=2&b" gives a=[1,2] and b=[""].
            for(String s :  queryStr.split("&")) {
                String[] ps = s.split("=", 2);
                String k = URLUtil.decode(ps[0]);
                String v = ps.length > 1 ? URLUtil.decode(ps[1]) : "";
                if (parameterMap.containsKey(k)) {
                    parameterMap.put(k, ArrayUtil.append(parameterMap.get(k), v));
                } else {
                    parameterMap.put(k, new String[]{v});
                }
            }
        }
        return parameterMap;
    }

    /**
     * 获取单个请求参数值
     *
     * @param request DefaultSavedRequest
     * @param parameterName 参数名
     * @return 参数值 String
     */
    protected String getParameter(DefaultSavedRequest request, String parameterName) {
        Map<String, String[]> parameterMap = this.getParameterMap(request);
        String[] values = parameterMap.get(parameterName);
        // Returns the first value only; an absent name or an empty array yields null.
        return values != null && values.length > 0 ? values[0] : null;
    }

    /**
     * 获取URL前缀（HttpServletRequest）
     *
     * @param request                HttpServletRequest
     * @param authorizationProperties AuthorizationProperties
     * @return URL前缀
     */
    protected String getUrlPrefix(HttpServletRequest request, AuthorizationProperties authorizationProperties) {
        // 优先级 1. 参数 -> 2. 配置 -> 3. referer 头 -> 4. request url
        String urlPrefix;
        urlPrefix = request.getParameter("authSvr");
        if (StringUtils.hasText(urlPrefix)) {
            return urlPrefix;
        }
        urlPrefix = authorizationProperties.getRedirectUriPrefix();
        if (StringUtils.hasText(urlPrefix)) {
            return urlPrefix;
        }
        urlPrefix = request.getHeader(HttpHeaders.REFERER);
        if (StringUtils.hasText(urlPrefix)) {
            try {
                String urlPath = URI.create(urlPrefix).getRawPath();
                return StringUtils.hasText(urlPath) ? substringBeforePath(urlPrefix, urlPath) : urlPrefix;
            } catch (IllegalArgumentException e) {
                log.warn("解析referer异常：{}", e.getMessage());
            }
        }
        urlPrefix = request.getRequestURL().toString();
        return StringUtils.hasText(request.getRequestURI()) ? substringBeforePath(urlPrefix, request.getRequestURI()) : urlPrefix;
    }

    /**
     * 获取URL前缀（DefaultSavedRequest）
     *
     * @param savedRequest           DefaultSavedRequest
     * @param authorizationProperties AuthorizationProperties
     * @return URL前缀
     */
    protected String getUrlPrefix(DefaultSavedRequest savedRequest, AuthorizationProperties authorizationProperties) {
        // 优先级 1. 参数 -> 2. 配置 -> 3. referer 头 -> 4. request url
        String urlPrefix;
        // Same order as the HttpServletRequest overload, but values come from what the saved
        // request recorded, taking the first of repeated parameters or headers.
        urlPrefix = getFirstParam(savedRequest, "authSvr");
        if (StringUtils.hasText(urlPrefix)) {
            return urlPrefix;
        }
        urlPrefix = authorizationProperties.getRedirectUriPrefix();
        if (StringUtils.hasText(urlPrefix)) {
            return urlPrefix;
        }
        urlPrefix = getFirstHeader(savedRequest, HttpHeaders.REFERER);
        if (StringUtils.hasText(urlPrefix)) {
            try {
                String urlPath = URI.create(urlPrefix).getRawPath();
                return StringUtils.hasText(urlPath) ? substringBeforePath(urlPrefix, urlPath) : urlPrefix;
            } catch (IllegalArgumentException e) {
                log.warn("解析referer异常：{}", e.getMessage());
            }
        }
        urlPrefix = savedRequest.getRequestURL();
        return StringUtils.hasText(savedRequest.getRequestURI()) ? substringBeforePath(urlPrefix, savedRequest.getRequestURI()) : urlPrefix;
    }

    private String substringBeforePath(String url, String path) {
        // 跳过协议部分，避免路径为 "/" 时匹配到 "://"
        int schemeEnd = url.indexOf("://");
        return url.substring(0, url.indexOf(path, schemeEnd < 0 ? 0 : schemeEnd + 3));
    }

    private String getFirstParam(DefaultSavedRequest savedRequest, String paramName) {
        String[] params = savedRequest.getParameterValues(paramName);
        return ArrayUtil.isEmpty(params) ? null : params[0];
    }

    private String getFirstHeader(DefaultSavedRequest savedRequest, String headerName) {
        List<String> params = savedRequest.getHeaderValues(headerName);
        return CollUtil.isEmpty(params) ? null : params.get(0);
    }

    protected ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            try {
                // Prefers the application's ObjectMapper bean; any exception while obtaining it
                // switches to ObjectMapperFactory.instance(), and either result is kept for later
                // calls.
                objectMapper = SpringContextHolder.getBean(ObjectMapper.class);
            } catch (Exception e) {
                log.warn("获取ObjectMapper异常：{}", e.getMessage());
                objectMapper = ObjectMapperFactory.instance();
            }
        }
        return objectMapper;
    }
}
