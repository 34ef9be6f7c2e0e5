package com.dradanex.boot.openfeign.config;

import com.dradanex.boot.openfeign.common.CloudtOpenFeignConstant;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 传递当前请求中以{@link CloudtOpenFeignConstant#HEADER_CLOUDT_PREFIX}开头的请求头
 */
public class CloudtHeaderInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        Enumeration<String> names = request.getHeaderNames();
        if (names == null) {
            return;
        }
        String prefix = CloudtOpenFeignConstant.HEADER_CLOUDT_PREFIX.toLowerCase();
        for (String name : Collections.list(names)) {
            if (name.toLowerCase().startsWith(prefix) && !template.headers().containsKey(name)) {
                template.header(name, Collections.list(request.getHeaders(name)));
            }
        }
    }
}
