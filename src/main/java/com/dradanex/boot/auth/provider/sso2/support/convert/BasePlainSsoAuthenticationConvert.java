package com.dradanex.boot.auth.provider.sso2.support.convert;

import com.dradanex.boot.auth.provider.sso2.common.SsoAuthenticationConvert;
import com.dradanex.boot.common.ParamIn;
import com.dradanex.boot.util.JSONUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * 单点登录转换的公共方法：按位置读取请求中的认证信息，按路径读取嵌套属性
 */
public abstract class BasePlainSsoAuthenticationConvert implements SsoAuthenticationConvert {

    private static final String ATTRIBUTE_BODY = BasePlainSsoAuthenticationConvert.class.getName() + ".body";

    /**
     * 读取请求中的参数
     *
     * @param request   请求
     * @param paramName 参数名
     * @param paramIn   参数位置
     * @return 参数值
     */
    protected String getParam(HttpServletRequest request, String paramName, ParamIn paramIn) {
        if (!StringUtils.hasText(paramName)) {
            return null;
        }
        switch (paramIn == null ? ParamIn.QUERY : paramIn) {
            case HEADER:
                return request.getHeader(paramName);
            case COOKIE:
                Cookie cookie = WebUtils.getCookie(request, paramName);
                return cookie == null ? null : cookie.getValue();
            case BODY:
                Object value = readBody(request).get(paramName);
                return value == null ? null : value.toString();
            default:
                return request.getParameter(paramName);
        }
    }

    /**
     * 按路径读取属性，路径以.分隔
     *
     * @param path 路径，如data.username
     * @param map  属性
     * @return 属性值
     */
    @SuppressWarnings("unchecked")
    protected String getValueByPath(String path, Map<String, Object> map) {
        if (!StringUtils.hasText(path) || map == null) {
            return null;
        }
        Object current = map;
        for (String name : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(name);
        }
        return current == null ? null : current.toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readBody(HttpServletRequest request) {
        Object body = request.getAttribute(ATTRIBUTE_BODY);
        if (body == null) {
            try {
                String content = StreamUtils.copyToString(request.getInputStream(), java.nio.charset.StandardCharsets.UTF_8);
                body = StringUtils.hasText(content) ? JSONUtil.json2Obj(content, new TypeReference<Map<String, Object>>() {
                }, true, () -> "解析请求体异常") : Map.of();
            } catch (IOException e) {
                throw new IllegalStateException("读取请求体异常", e);
            }
            request.setAttribute(ATTRIBUTE_BODY, body);
        }
        return (Map<String, Object>) body;
    }
}
