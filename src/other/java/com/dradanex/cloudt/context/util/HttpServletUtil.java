/*
 * Static helpers for servlet web code: finding the request bound to the current thread, resolving
 * the client IP and the domain the client used, extracting parameters, headers and path variables,
 * matching the request URI against patterns, naming the client browser and writing JSON responses.
 * Most methods take the request explicitly, while currentRequest and currentClientIp look it up
 * from request-context holders. Shared state is the Ant path matcher, a class-keyed cache holding
 * the ObjectMapper bean after its first lookup, and a custom browser rule registered once when the
 * class loads.
 */
package com.dradanex.cloudt.context.util;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.extra.servlet.ServletUtil;
import cn.hutool.http.useragent.Browser;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.context.CloudtRequestContextHolder;
import com.dradanex.boot.util.ValidateUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.PathContainer;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

public class HttpServletUtil {
    private static final Logger log = LogManager.getLogger(HttpServletUtil.class);

    /**
     * Class-keyed cache filled lazily by getObjectMapper; each entry is stored once and then
     * reused.
     */
    private static final Map<Class<?>, Object> SHARED_OBJECTS = new HashMap<>();
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();

    /**
     * Case-sensitive prefixes that obtainDomain(String) uses to recognise and strip the scheme.
     */
    public static final String PROTOCOL_HTTPS = "https://";
    public static final String PROTOCOL_HTTP = "http://";

    static {
        // Registers one extra browser with Hutool's user-agent parser, so getBrowser reports its
        // name when the user agent matches this regular expression.
        Browser.addCustomBrowser("Postman", "PostmanRuntime", "PostmanRuntime[\\/ ]([\\d\\w\\.\\-]+)");
    }

    private HttpServletUtil() {}

    /**
     * 获取当前时间点访问的客户端IP地址
     *
     * @return 客户端IP地址
     */
    public static String currentClientIp() {
        HttpServletRequest request = currentRequest();
        if (request == null) {
            return null;
        }
        // Hutool reads proxy forwarding headers before falling back to the remote address.
        return ServletUtil.getClientIP(request);
    }

    /**
     * 获取当前时间点的请求
     *
     * @return 请求
     */
    public static HttpServletRequest currentRequest() {
        // CloudtRequestContextHolder is checked first, so attributes it holds win over Spring's
        // RequestContextHolder; null when neither holds any, as outside a web request.
        RequestAttributes requestAttributes = CloudtRequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            requestAttributes = RequestContextHolder.getRequestAttributes();
        }
        if (requestAttributes == null) {
            return null;
        }
        // The cast throws ClassCastException if the attributes are not servlet-based.
        return ((ServletRequestAttributes) requestAttributes).getRequest();
    }
    /**
     * 获取客户端访问的域名（不含端口号）
     *
     * @return 域名
     */
    public static String obtainDomain(@NotNull HttpServletRequest request) {
        // When the detect-domain-header property is set, the answer comes only from that header:
        // an http or https URL is reduced to its host, any other value is returned as is with any
        // port, and a missing header yields null without trying the request URL.
        if (SpringContextHolder.initialized()) {
            String detectDomainHeader = SpringContextHolder.getProperty("elitesland.web.detect-domain-header");
            if (StringUtils.hasText(detectDomainHeader)) {
                String url = request.getHeader(detectDomainHeader);
                String domain = null;
                if (StringUtils.hasText(url)) {
                    domain = url.startsWith(PROTOCOL_HTTPS) || url.startsWith(PROTOCOL_HTTP) ? obtainDomain(url) : url;
                }
                log.info("根据请求头{}解析域名：{}，{}", detectDomainHeader, url, domain);
                return domain;
            }
        }

        // Host of the request URL; if it is not an IP it is already the domain.
        String ip = obtainDomain(request.getRequestURL().toString());
        if (!ValidateUtil.isIp(ip)) {
            return ip;
        }

        // 通过请求头查找非IP的域名
        // Host
        String domain = request.getHeader("Host");
        // Host may carry a port, so only the part before the first colon is checked and returned.
        if (StringUtils.hasText(domain) && !ValidateUtil.isIp(domain.split(":")[0])) {
            return domain.split(":")[0];
        }

        // Referer
        domain = request.getHeader("Referer");
        // Referer and Origin are full URLs and are reduced to their host before the IP check.
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }
        // Origin
        domain = request.getHeader("Origin");
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }

        // No header gave a non-IP host, so the IP taken from the request URL is returned.
        return ip;
    }

    /**
     * Returns the host of an http or https URL without port or path, and null for any other scheme
     * or a string with no scheme; a URL with a host, port 8443 and path /a/b yields just the host.
     */
    public static String obtainDomain(@NotBlank String url) {
        // 去除协议部分
        boolean isHttpProtocol = false;
        if (url.startsWith(PROTOCOL_HTTP)) {
            url = url.substring(PROTOCOL_HTTP.length());
            isHttpProtocol = true;
        } else if (url.startsWith(PROTOCOL_HTTPS)) {
            url = url.substring(PROTOCOL_HTTPS.length());
            isHttpProtocol = true;
        }

        if (!isHttpProtocol) {
            return null;
        }

        // 截取域名部分
        int lastIndex = url.indexOf("/");
        // The path is cut before the port so that a colon inside the path cannot shorten the host.
        if (lastIndex > 0) {
            url = url.substring(0, lastIndex);
        }

        // 截取端口部分
        lastIndex = url.indexOf(":");
        if (lastIndex > 0) {
            url = url.substring(0, lastIndex);
        }

        return url;
    }

    /**
     * 获取当前请求控制器函数方法信息
     */
    public static HandlerMethod getCurrentHandlerMethod(@NotNull HttpServletRequest request) {
        // Spring MVC stores the matched handler in this attribute during handler lookup; it is
        // null before then, and a handler that is not a HandlerMethod makes the cast throw.
        return (HandlerMethod) request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
    }

    /**
     * 获取请求参数，包含URL参数以及表单参数
     */
    public static MultiValueMap<String, String> getParameters(@NotNull HttpServletRequest request) {
        // The servlet parameter map merges query-string and form-body values.
        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());
        parameterMap.forEach((key, values) -> {
            if (values.length > 0) {
                for (String value : values) {
                    parameters.add(key, value);
                }
            } else {
                // A name with no values still appears, mapped to a single null.
                parameters.add(key, null);
            }
        });

        return parameters;
    }

    /**
     * 获取URL请求参数
     */
    public static MultiValueMap<String, String> getQueryParameters(@NotNull HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (!StringUtils.hasText(queryString)) {
            return new LinkedMultiValueMap<>(0);
        }

        // Splits the raw query string without URL decoding: a=1&b gives a=[1] and b=[null], and a
        // pair with more than one '=' also gets null.
        String[] parameterArray = queryString.split("&");
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterArray.length);
        for (String s : parameterArray) {
            if (StringUtils.hasText(s)) {
                String[] params = s.split("=");
                parameters.add(params[0], params.length == 2 ? params[1] : null);
            }
        }

        return parameters;
    }

    /**
     * 获取表单参数（存在URL参数时排除URL参数）
     */
    public static MultiValueMap<String, String> getFormParameters(@NotNull HttpServletRequest request) {
        MultiValueMap<String, String> queryParams = getQueryParameters(request);
        // With no query string every parameter counts as a form parameter.
        if (queryParams.isEmpty()) {
            return getParameters(request);
        }

        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());
        parameterMap.forEach((key, values) -> {
            // Any name present in the query string is dropped entirely, even when the body also
            // sends values for it.
            if (queryParams.containsKey(key)) {
                return;
            }

            if (values.length > 0) {
                for (String value : values) {
                    parameters.add(key, value);
                }
            } else {
                parameters.add(key, null);
            }
        });
        return parameters;
    }

    /**
     * 获取URL路径中定义的参数,比如/test/{id}/commit
     */
    public static Map<String, Object> getPathVariables(@NotNull HttpServletRequest request) {
        // Spring MVC sets this attribute after matching a URI template; when it is absent an empty
        // immutable map is returned.
        Map<String, Object> pathVariables = (Map<String, Object>)request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (pathVariables == null) {
            return Collections.emptyMap();
        }
        return pathVariables;
    }

    /**
     * 判断当前请求是否为附件上传
     */
    public static boolean isMultipartContent(@NotNull ServletRequest request) {
        // 根据content type校验是否为文件上传
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }

        // A case-insensitive prefix check covers multipart/form-data and the other multipart
        // types.
        return contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * 获取请求头
     */
    public static MultiValueMap<String, String> getHeaders(@NotNull HttpServletRequest request) {
        // Collects every value of every header name, in the order the request enumerates them.
        MultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>(64);
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                headerMap.add(name, values.nextElement());
            }
        }
        return headerMap;
    }

    /**
     * 获取客户端浏览器信息
     */
    public static String getBrowser(@NotNull HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (CharSequenceUtil.isBlank(userAgent)) {
            return null;
        }
        try {
            UserAgent agent = UserAgentUtil.parse(userAgent);
            // Parse failures are logged and reported as null, the same as a missing User-Agent.
            return agent == null ? null : agent.getBrowser().getName();
        } catch (Exception e) {
            log.error("解析user-agent异常：", e);
            return null;
        }
    }

    /**
     * 响应请求返回Json格式数据
     */
    public static void writeJson(@NotNull HttpServletResponse response, @NotNull Object object)
        throws Exception {
        // Encoding and content type are set before getWriter, since the writer's encoding is fixed
        // once it is obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        // Strings are written unchanged and must already be JSON; other objects are serialized by
        // the cached ObjectMapper bean.
        if (object instanceof String) {
            writer.write((String) object);
        } else {
            writer.write(getObjectMapper().writeValueAsString(object));
        }

        writer.flush();
        // Closing the writer commits the response, so nothing can be added to it afterwards.
        writer.close();
    }

    /**
     * 响应请求返回Json格式数据，忽略异常
     */
    public static void writeJsonIgnoreException(@NotNull HttpServletResponse response, @NotNull Object object) {
        try {
            writeJson(response, object);
        } catch (Exception e) {
            // Failures, including serialization errors, are logged at info level and swallowed.
            log.info("返回前端信息失败：", e);
        }
    }

    public static boolean isMatch(@NotNull HttpServletRequest request, @NotBlank String pattern) {
        String uri = request.getRequestURI();
        // getRequestURI includes the context path, so patterns must include it too; the pattern is
        // parsed again on every call.
        PathPattern pathPattern = PathPatternParser.defaultInstance.parse(pattern);
        return pathPattern.matches(PathContainer.parsePath(uri));
    }

    public static boolean isMatchByAntPath(@NotNull HttpServletRequest request, @NotBlank String pattern) {
        String uri = request.getRequestURI();
        // Same request URI as isMatch, but matched with Ant-style wildcards through the shared
        // matcher.
        return ANT_PATH_MATCHER.match(pattern, uri);
    }

    private static ObjectMapper getObjectMapper() {
        Class<ObjectMapper> clazz = ObjectMapper.class;
        // The bean is fetched from the Spring context on first use and cached; later calls reuse
        // the cached instance.
        ObjectMapper objectMapper = getSharedObject(clazz);
        if (objectMapper != null) {
            return objectMapper;
        }

        objectMapper = SpringContextHolder.getBean(clazz);
        setSharedObject(clazz, objectMapper);
        return objectMapper;
    }

    private static <C> C getSharedObject(Class<C> clazz) {
        // The unchecked cast holds because setSharedObject only stores values of the key's type.
        return (C) SHARED_OBJECTS.get(clazz);
    }

    private static <C> void setSharedObject(Class<C> clazz, C object) {
        SHARED_OBJECTS.put(clazz, object);
    }
}
