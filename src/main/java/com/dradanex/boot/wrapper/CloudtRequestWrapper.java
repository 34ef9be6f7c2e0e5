/*
 * Wraps an HTTP request so that its body can be read more than once and extra header values can be
 * layered over the original ones. The first body access drains the wrapped request's stream into a
 * byte array, and every later stream or reader replays that array. Header lookups check the added
 * values first and fall back to, or append, the wrapped request's values.
 */
package com.dradanex.boot.wrapper;

import cn.hutool.core.collection.IteratorEnumeration;
import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * <Strong>请求Wrapper，用于转换成可重复读取的request，同时可以添加请求头</Strong>
 */
public class CloudtRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOG = CloudtBootLoggerFactory.BOOT.getLogger(CloudtRequestWrapper.class);

    /**
     * 添加的请求头
     */
    private final MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(8);

    /**
     * 读取的请求消息体
     */
    private byte[] body;

    /**
     * Construct a wrapper for the specified request.
     *
     * @param request the request to be wrapped
     * @throws IllegalArgumentException if the request is null
     */
    public CloudtRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * 添加请求头
     *
     * @param name  名称
     * @param value 值
     */
    public void addHeader(String name, String value) {
        // Values are appended rather than replaced, so adding a name twice keeps both in insertion
        // order, while the single-value getters see only the first.
        headers.add(name, value);
    }

    /**
     * 获取body并转成字符串返回
     *
     * @return 字符串body
     */
    public String getBodyString() {
        // This triggers the lazy body read, and an empty or failed read yields null instead of an
        // empty string.
        if (ArrayUtil.isEmpty(getBody())) {
            return null;
        }
        // The bytes are decoded with the platform default charset.
        return new String(getBody());
    }

    @Override
    public long getDateHeader(String name) {
        // An added value overrides the wrapped header only when it has non-whitespace text, so a
        // blank added value falls through to the original.
        String value = headers.getFirst(name);
        if (StringUtils.hasText(value)) {
            // The value is returned as is, so it must already be a millisecond count; non-numeric
            // text throws NumberFormatException.
            return Long.parseLong(value);
        }
        return super.getDateHeader(name);
    }

    @Override
    public String getHeader(String name) {
        String value = headers.getFirst(name);
        if (StringUtils.hasText(value)) {
            return value;
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        if (!CollectionUtils.isEmpty(values)) {
            // Added values come before the original ones, so added X-A: 1 over original X-A: 2
            // enumerates as 1, 2.
            List<String> result = new ArrayList<>(values);
            // 取原值
            Enumeration<String> headersOriginal = super.getHeaders(name);
            while (headersOriginal.hasMoreElements()) {
                result.add(headersOriginal.nextElement());
            }
            return new IteratorEnumeration<>(result.iterator());
        }
        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        if (!headers.isEmpty()) {
            // Names are not de-duplicated, so a name that is both added and original appears
            // twice.
            List<String> result = new ArrayList<>(headers.keySet());
            // 取原值
            Enumeration<String> headersOriginal = super.getHeaderNames();
            while (headersOriginal.hasMoreElements()) {
                result.add(headersOriginal.nextElement());
            }
            return new IteratorEnumeration<>(result.iterator());
        }
        return super.getHeaderNames();
    }

    @Override
    public int getIntHeader(String name) {
        String value = headers.getFirst(name);
        if (StringUtils.hasText(value)) {
            // Non-numeric text throws NumberFormatException instead of using the wrapped header.
            return Integer.parseInt(value);
        }
        return super.getIntHeader(name);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call builds a fresh stream positioned at the start of the cached bytes, which is
        // what makes repeated reads work.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(getBody());
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() throws IOException {
                // This returns -1 once the cached bytes are exhausted.
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // The reader decodes with the platform default charset, like getBodyString.
        return new BufferedReader(new InputStreamReader(getInputStream()));
    }

    private byte[] getBody() {
        // The first call consumes the wrapped request's stream, so the original stream cannot be
        // read again and later calls reuse the stored array.
        if (body == null) {
            body = parseBody(super.getRequest());
        }
        return body;
    }

    private byte[] parseBody(ServletRequest request) {
        try {
            return request.getInputStream().readAllBytes();
        } catch (Exception e) {
            LOG.error("read body exception：", e);
        }
        // After a failure an empty array is cached, so the read is never retried.
        return new byte[0];
    }

}
