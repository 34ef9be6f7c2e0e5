/*
 * Registers two web-service beans: a startup hook that logs the reachable service address, and a
 * translator that turns a JAX-RS BadRequestException into a failed ApiResult. The address hook
 * prints only when a WebServiceProviderPublisher bean is present. It reads WebServiceProperties
 * from the context holder at print time, not when the bean is built.
 */
package com.dradanex.boot.webservice;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.CustomExceptionTranslate;
import com.dradanex.boot.support.LogStartedInfo;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import com.dradanex.boot.webservice.core.WebServiceProviderPublisher;

import javax.ws.rs.BadRequestException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * 说明：webservice自动配置类
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(WebServiceProperties.class)
public class WebServiceAutoConfiguration {
    private static final Logger log = LogManager.getLogger(WebServiceAutoConfiguration.class);

    public WebServiceAutoConfiguration() {
        log.info("启用WebService");
    }

    @Bean
    public LogStartedInfo logStartedInfoWebService(@Nullable WebServiceProviderPublisher publisher) {
        return new LogStartedInfo() {
            @Override
            public void print(String url) {
                String address = resolveServicePath(url);
                if (StringUtils.hasText(address)) {
                    log.info("可访问WebService API：{}", address);
                }
            }

            private String resolveServicePath(String url) {
                if (publisher != null) {
                    WebServiceProperties properties = SpringContextHolder
                            .getBean(WebServiceProperties.class);

                    // One trailing slash is dropped before the service path is appended, so a base
                    // of "app/" with a service path of "/ws" gives "app/ws" rather than "app//ws".
                    String baseUrl = url.endsWith("/") ?
                            url.substring(0, url.length() - 1) :
                            url;

                    return baseUrl + properties.getServicePath();
                }

                // Returning null makes print skip logging, because hasText rejects null.
                return null;
            }
        };
    }

    @Bean
    public CustomExceptionTranslate exceptionTranslateWebService() {
        return new CustomExceptionTranslate() {
            @Override
            public boolean support(@NonNull Throwable ex) {
                // Only BadRequestException and its subclasses are claimed; this translator reports
                // any other throwable as unsupported.
                return ex instanceof BadRequestException;
            }

            @Override
            public ApiResult<String> translate(@NonNull Throwable ex) {
                // The exception's own message is discarded, so callers get the same fixed text
                // with the BAD_REQUEST code every time.
                return ApiResult.fail(ApiCode.BAD_REQUEST, "WebService请求异常");
            }
        };
    }
}
