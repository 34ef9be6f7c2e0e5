package com.dradanex.cloudt.context.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.context.CloudtRequestContextHolder;
import com.dradanex.boot.util.BeanWrapperUtil;
import com.dradanex.boot.util.CloudtSpelExpressionEvaluator;
import com.dradanex.boot.util.NetUtil;
import com.dradanex.cloudt.common.annotation.Comment;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求、反射及表达式工具
 */
class WebUtilTest {

    @Test
    void domainSkipsIpAddresses() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/user");
        request.setServerName("www.example.com");
        assertThat(HttpServletUtil.obtainDomain(request)).isEqualTo("www.example.com");

        request.setServerName("10.1.2.3");
        request.addHeader("Host", "10.1.2.3:8080");
        request.addHeader("Referer", "https://shop.example.com:8443/index.html");
        assertThat(HttpServletUtil.obtainDomain(request)).isEqualTo("shop.example.com");

        MockHttpServletRequest ipOnly = new MockHttpServletRequest("GET", "/");
        ipOnly.setServerName("10.1.2.3");
        assertThat(HttpServletUtil.obtainDomain(ipOnly)).isEqualTo("10.1.2.3");
        assertThat(HttpServletUtil.obtainDomain("ftp://example.com")).isNull();
    }

    @Test
    void currentRequestPrefersCloudtContext() {
        MockHttpServletRequest springRequest = new MockHttpServletRequest();
        springRequest.addHeader("X-Forwarded-For", "203.0.113.9, 10.0.0.1");
        MockHttpServletRequest cloudtRequest = new MockHttpServletRequest();
        cloudtRequest.setRemoteAddr("198.51.100.7");
        try {
            assertThat(HttpServletUtil.currentRequest()).isNull();
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(springRequest));
            assertThat(HttpServletUtil.currentClientIp()).isEqualTo("203.0.113.9");

            CloudtRequestContextHolder.setRequestAttributes(new ServletRequestAttributes(cloudtRequest));
            assertThat(HttpServletUtil.currentRequest()).isSameAs(cloudtRequest);
            assertThat(HttpServletUtil.currentClientIp()).isEqualTo("198.51.100.7");
        } finally {
            RequestContextHolder.resetRequestAttributes();
            CloudtRequestContextHolder.setRequestAttributes(null);
        }
    }

    @Test
    void browserAndPathMatching() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/users/12/roles");
        request.addHeader("User-Agent", "PostmanRuntime/7.36.0");
        assertThat(HttpServletUtil.getBrowser(request)).isEqualTo("Postman");
        request.removeHeader("User-Agent");
        request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        assertThat(HttpServletUtil.getBrowser(request)).isEqualTo("Chrome");

        assertThat(HttpServletUtil.isMatchByAntPath(request, "/api/**/roles")).isTrue();
        assertThat(HttpServletUtil.isMatch(request, "/api/users/{id}/roles")).isTrue();
        assertThat(HttpServletUtil.isMatch(request, "/api/users/{id}")).isFalse();
    }

    @Test
    void currentIpIsNotLoopback() {
        String ip = NetUtil.currentIp();
        if (ip != null) {
            assertThat(ip).doesNotStartWith("127.").matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
        }
    }

    @Test
    void beanFieldsByNameAndAnnotation() {
        Sample sample = new Sample();
        BeanWrapperUtil.updateFieldValue(sample, Map.of("name", "张三", "age", 30, "missing", 1));
        assertThat(BeanWrapperUtil.getFieldValue(sample, new String[]{"name", "age"}))
                .containsEntry("name", "张三").containsEntry("age", 30);
        assertThat(BeanWrapperUtil.getFieldsByAnnotation(sample, Comment.class))
                .extracting(BeanWrapperUtil.CustomField::getName).containsExactly("name");
        assertThat(BeanWrapperUtil.getAnnotation(sample, "name", Comment.class).value()).isEqualTo("姓名");
    }

    @Test
    void spelReadsMethodParameters() throws Exception {
        Sample sample = new Sample();
        Method method = Sample.class.getMethod("rename", String.class, int.class);
        CloudtSpelExpressionEvaluator evaluator = CloudtSpelExpressionEvaluator.getInstance();
        var context = evaluator.createEvaluationContext(sample, method, new Object[]{"李四", 3});

        assertThat(evaluator.parseExpression("#newName + '-' + #times", context)).isEqualTo("李四-3");
        assertThat(evaluator.parseExpression("#root.methodName", context)).isEqualTo("rename");
    }

    static class Sample {
        @Comment("姓名")
        private String name;
        private Integer age;

        public String rename(String newName, int times) {
            return newName.repeat(times);
        }
    }

    @Test
    void spiPropertiesSplitByComma() {
        assertThat(PropertiesUtil.loadResourceProperties("META-INF/CloudtSpi.properties", null))
                .containsEntry("example.Api", java.util.List.of("example.ImplA", "example.ImplB"))
                .containsEntry("example.Other", java.util.List.of("example.ImplC"));
        assertThat(PropertiesUtil.loadResourceProperties("META-INF/none.properties", null)).isEmpty();
    }
}
