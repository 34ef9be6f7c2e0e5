/*
 * Wraps a servlet request so its body can be read any number of times and extra headers can be
 * layered over the original ones. The body is read once from the wrapped request on first use and
 * cached in a byte array, and each getInputStream or getReader call returns a fresh stream over
 * that array. Added headers live in an insertion-ordered multi-value map that every header getter
 * consults before the wrapped request.
 */
package com.dradanex.boot.wrapper;

import cn.hutool.core.collection.IteratorEnumeration;
import cn.hutool.core.util.ArrayUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 自定义Request包装类，实现request body重复读取及添加header
 */
public class CloudtRequestWrapper extends HttpServletRequestWrapper {

    private final static Logger LOG = LoggerFactory.getLogger(CloudtRequestWrapper.class);

    /**
     * Headers added through addHeader; values for one name keep their insertion order and the
     * first one is used by single-value getters.
     */
    private final MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(8);

    /**
     * Null until first read; afterwards the cached body, empty if reading failed.
     */
    private byte[] body;

    public CloudtRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * 添加请求头
     *
     * @param name  Name的值
     * @param value Value的值
     */
    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    /**
     * 获取body中的字符串
     *
     * @return body字符串，如果获取失败则返回null
     */
    public String getBodyString() {
        if (ArrayUtil.isEmpty(this.getBody())) {
            return null;
        }
        // Decodes with the platform default charset, not the request's declared encoding.
        return new String(this.getBody());
    }

    @Override
    public long getDateHeader(String name) {
        String value = headers.getFirst(name);
        if (StringUtils.hasText(value)) {
            // The added value must be epoch milliseconds; a non-numeric value throws
            // NumberFormatException instead of falling back.
            Date date = new Date(Long.parseLong(value));
            return date.getTime();
        }
        return super.getDateHeader(name);
    }

    @Override
    public String getHeader(String name) {
        String value = headers.getFirst(name);
        // Blank added values are ignored, so the wrapped request's header is returned instead.
        if (StringUtils.hasText(value)) {
            return value;
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // Added values come first, followed by the wrapped request's values for the same name.
        List<String> values = headers.get(name);
        if (!CollectionUtils.isEmpty(values)) {
            List<String> result = new ArrayList<>(values);
            Enumeration<String> headersOriginal = super.getHeaders(name);
            while (headersOriginal.hasMoreElements()) {
                result.add(headersOriginal.nextElement());
            }
            return new IteratorEnumeration<> (result.iterator());
        }
        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        if (!this.headers.isEmpty()) {
            // A name both added and present in the original request appears twice in the result.
            List<String> result = new ArrayList<>(headers.keySet());
            Enumeration<String> headersOriginal = super.getHeaderNames();
            while (headersOriginal.hasMoreElements()) {
                result.add(headersOriginal.nextElement());
            }
            return new IteratorEnumeration<> (result.iterator());
        }
        return super.getHeaderNames();
    }

    @Override
    public int getIntHeader(String name) {
        String value = headers.getFirst(name);
        if (StringUtils.hasText(value)) {
            // A non-integer added value throws NumberFormatException.
            return Integer.parseInt(value);
        }
        return super.getIntHeader(name);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(getBody());
        // isFinished and isReady both report false and read listeners are ignored; reading goes
        // through read(), which returns -1 once the array is exhausted.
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
            public void setReadListener(ReadListener listener) {

            }

            @Override
            public int read() throws IOException {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Uses the platform default charset on top of the cached-body stream.
        return new BufferedReader(new InputStreamReader(this.getInputStream()));
    }

    private byte[] getBody() {
        // Once cached, the wrapped stream is never read again, which is what makes repeated reads
        // possible.
        if (body == null) {
            // 优先获取body上次获取的值，防止body已经流关闭后无法获取数据
            body = parseBody(super.getRequest());
        }
        return body;
    }

    private byte[] parseBody(ServletRequest request) {
        try {
            return request.getInputStream().readAllBytes();
        } catch (Exception e) {
            LOG.error("read body exception：", e);
            // The empty array is cached like a real body, so later reads return empty instead of
            // retrying.
            return new byte[0];
        }
    }
}
