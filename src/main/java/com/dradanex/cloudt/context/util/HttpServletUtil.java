package com.dradanex.cloudt.context.util;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.extra.servlet.ServletUtil;
import cn.hutool.http.useragent.Browser;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.CloudtRequestContextHolder;
import com.dradanex.boot.util.ValidateUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.http.MediaType;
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

/**
 * HttpServlet工具类
 */
public class HttpServletUtil {

    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(HttpServletUtil.class);

    private static final Map<Class<?>, Object> SHARED_OBJECTS = new ConcurrentHashMap<>();

    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();

    /**
     * 注册Postman为自定义浏览器，以便解析其user-agent
     */
    static {
        Browser.addCustomBrowser("Postman", "PostmanRuntime", "PostmanRuntime[\\/ ]([\\d\\w\\.\\-]+)");
    }

    private HttpServletUtil() {
    }

    /**
     * 获取当前客户端IP地址
     *
     * @return IP地址
     */
    public static String currentClientIp() {
        HttpServletRequest request = currentRequest();
        if (request == null) {
            return null;
        }
        return ServletUtil.getClientIP(request);
    }

    /**
     * 获取当前请求
     *
     * @return 当前请求
     */
    public static HttpServletRequest currentRequest() {
        RequestAttributes requestAttributes = CloudtRequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            requestAttributes = RequestContextHolder.getRequestAttributes();
        }

        if (requestAttributes == null) {
            return null;
        }

        return ((ServletRequestAttributes) requestAttributes).getRequest();
    }

    /**
     * 获取当前请求域名
     *
     * @param request 请求
     * @return 请求域名
     */
    public static String obtainDomain(@NotNull HttpServletRequest request) {
        if (SpringContextHolder.initialized()) {
            String detectDomainHeader = SpringContextHolder.getProperty("elitesland.web.detect-domain-header");
            if (StringUtils.hasText(detectDomainHeader)) {
                String url = request.getHeader(detectDomainHeader);
                String domain = null;
                if (StringUtils.hasText(url)) {
                    domain = (url.startsWith(PROTOCOL_HTTPS) || url.startsWith(PROTOCOL_HTTP))
                            ? obtainDomain(url) : url;
                }
                logger.info("根据请求头{}解析域名：{}，{}", detectDomainHeader, url, domain);
                return domain;
            }
        }

        // 根据当前请求地址获取
        String ip = obtainDomain(request.getRequestURL().toString());
        if (!ValidateUtil.isIp(ip)) {
            return ip;
        }

        // 根据host获取
        String domain = request.getHeader("Host");
        if (StringUtils.hasText(domain) && !ValidateUtil.isIp(domain.split(":")[0])) {
            return domain.split(":")[0];
        }

        // 根据referer获取
        domain = request.getHeader("Referer");
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }

        // 根据origin获取
        domain = request.getHeader("Origin");
        if (StringUtils.hasText(domain)) {
            domain = obtainDomain(domain);
            if (!ValidateUtil.isIp(domain)) {
                return domain;
            }
        }
        return ip;
    }

    /**
     * 根据url解析域名
     *
     * @param url 地址
     * @return 当前域名
     */
    public static String obtainDomain(@NotBlank String url) {
        boolean isHttpProtocol = false;
        if (url.startsWith(PROTOCOL_HTTP)) {
            url = url.substring(7);
            isHttpProtocol = true;
        } else if (url.startsWith(PROTOCOL_HTTPS)) {
            url = url.substring(8);
            isHttpProtocol = true;
        }

        if (!isHttpProtocol) {
            return null;
        }

        int lastIndex = url.indexOf("/");
        if (lastIndex > 0) {
            url = url.substring(0, lastIndex);
        }

        lastIndex = url.indexOf(":");
        if (lastIndex > 0) {
            url = url.substring(0, lastIndex);
        }

        return url;
    }

    /**
     * 获取当前{@link HandlerMethod}
     *
     * @return 当前{@link HandlerMethod}
     */
    public static HandlerMethod getCurrentHandlerMethod(@NotNull HttpServletRequest request) {
        return (HandlerMethod) request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
    }

    /**
     * 获取请求参数
     *
     * @param request 请求
     * @return 请求参数
     */
    public static MultiValueMap<String, String> getParameters(@NotNull HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());
        parameterMap.forEach((key, values) -> {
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
     * 从querystring中获取参数
     *
     * @param request 请求
     * @return 请求参数
     */
    public static MultiValueMap<String, String> getQueryParameters(@NotNull HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (!StringUtils.hasText(queryString)) {
            return new LinkedMultiValueMap<>(0);
        }
        String[] parameterArray= queryString.split("&");
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterArray.length);
        for (String s : parameterArray) {
            if (!StringUtils.hasText(s)) {
                continue;
            }
            String[] params = s.split("=");
            parameters.add(params[0], params.length == 2 ? params[1] : null);
        }
        return parameters;
    }

    /**
     * 获取form表单参数，排除QueryString中的参数
     *
     * @param request 请求
     * @return 请求参数
     */
    public static MultiValueMap<String, String> getFormParameters(@NotNull HttpServletRequest request) {
        MultiValueMap<String, String> queryParams = getQueryParameters(request);
        if (queryParams.isEmpty()) {
            return getParameters(request);
        }

        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());
        parameterMap.forEach((key, values) -> {
            // 排除query param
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
     * 获取路径参数
     *
     * @param request 请求
     * @return 请求参数
     */
    public static Map<String, Object> getPathVariables(@NotNull HttpServletRequest request) {
        Map<String, Object> pathVariables = (Map<String, Object>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (pathVariables == null) {
            return Collections.emptyMap();
        }

        return pathVariables;
    }

    /**
     * Returns <code>true</code> if the supplied request is a <code>multipart</code> request.
     *
     * @param request 请求
     * @return <code>true</code> if the supplied request is a <code>multipart</code> request.
     */
    public static boolean isMultipartContent(@NotNull ServletRequest request) {
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }

        return contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * 获取请求头
     *
     * @param request 请求
     * @return 请求头
     */
    public static MultiValueMap<String, String> getHeaders(@NotNull HttpServletRequest request) {
        MultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>(64);
        Enumeration<String> names = request.getHeaderNames();
        String name;
        while (names.hasMoreElements()) {
            name = names.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                headerMap.add(name, values.nextElement());
            }
        }
        return headerMap;
    }

    /**
     * 获取浏览器名称
     *
     * @param request 请求
     * @return 浏览器名称
     */
    public static String getBrowser(@NotNull HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (CharSequenceUtil.isBlank(userAgent)) {
            return null;
        }

        try {
            UserAgent agent = UserAgentUtil.parse(userAgent);
            return agent == null ? null : agent.getBrowser().getName();
        } catch (Exception e) {
            logger.error("解析user-agent异常：", e);
        }

        return null;
    }

    /**
     * 向客户端写出Json
     *
     * @param response 响应
     * @param object   待写出对象
     * @throws Exception 异常
     */
    public static void writeJson(@NotNull HttpServletResponse response, @NotNull Object object) throws Exception {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        PrintWriter writer = response.getWriter();
        if (object instanceof String) {
            writer.write((String) object);
        } else {
            writer.write(getObjectMapper().writeValueAsString(object));
        }
        writer.flush();
        writer.close();
    }

    public static void writeJsonIgnoreException(@NotNull HttpServletResponse response, @NotNull Object object) {
        try {
            writeJson(response, object);
        } catch (Exception e) {
            logger.info("返回前端信息失败：", e);
        }
    }

    /**
     * 请求是否匹配路径模板
     *
     * @param request 请求
     * @param pattern 路径模板
     * @return 如果已匹配返回<code>true</code>
     */
    public static boolean isMatch(@NotNull HttpServletRequest request, @NotBlank String pattern) {
        String uri = request.getRequestURI();
        PathPattern pathPattern = PathPatternParser.defaultInstance.parse(pattern);
        return pathPattern.matches(PathContainer.parsePath(uri));
    }

    /**
     * 请求是否匹配路径模板
     *
     * @param request 请求
     * @param pattern 路径模板
     * @return 如果已匹配返回<code>true</code>
     */
    public static boolean isMatchByAntPath(@NotNull HttpServletRequest request, @NotBlank String pattern) {
        String uri = request.getRequestURI();
        return ANT_PATH_MATCHER.match(pattern, uri);
    }

    /**
     * 获取URL地址中的查询参数，不同于request中query parameter，
     * 仅在decode为true时按UTF-8解码参数值
     *
     * @param url    地址
     * @param decode 是否解码
     * @return 查询参数
     */
    public static MultiValueMap<String, String> obtainQueryParams(@NotBlank String url, boolean decode) {
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        int index = url.lastIndexOf("?");
        if (index < 0) {
            return queryParams;
        }

        String queryString = url.substring(index + 1);
        String[] params = queryString.split("&");
        for (String s : params) {
            if (!StringUtils.hasText(s)) {
                continue;
            }

            String[] kv = s.split("=");
            if (kv.length > 1) {
                queryParams.add(kv[0], decode ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : kv[1]);
            } else {
                queryParams.add(kv[0], CharSequenceUtil.EMPTY);
            }
        }
        return queryParams;
    }

    private static ObjectMapper getObjectMapper() {
        Class<ObjectMapper> clazz = ObjectMapper.class;
        ObjectMapper objectMapper = getSharedObject(clazz);
        if (objectMapper != null) {
            return objectMapper;
        }

        objectMapper = SpringContextHolder.getBean(clazz);
        setSharedObject(clazz, objectMapper);
        return objectMapper;
    }

    @SuppressWarnings({"unchecked"})
    private static <C> C getSharedObject(Class<C> clazz) {
        return (C) SHARED_OBJECTS.get(clazz);
    }

    private static <C> void setSharedObject(Class<C> clazz,
                                            C object) {
        SHARED_OBJECTS.put(clazz, object);
    }

    public static final String PROTOCOL_HTTPS = "https://";

    public static final String PROTOCOL_HTTP = "http://";

}
