/*
 * Spring configuration that binds WebServiceProperties and contributes two beans for WebService
 * support. One is a startup printer that builds the WebService API address from the given URI
 * prefix plus the configured service path and logs it. The other is an exception translator that
 * turns JAX-RS bad-request errors into a failed ApiResult.
 */
package com.dradanex.boot.webservice;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.CustomExceptionTranslate;
import com.dradanex.boot.support.LogStartedInfo;
import com.dradanex.boot.webservice.support.ServiceProviderConfig;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import javax.ws.rs.BadRequestException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;

@EnableConfigurationProperties(WebServiceProperties.class)
public class WebServiceAutoConfiguration {
    private static final Logger log = LogManager.getLogger(WebServiceAutoConfiguration.class);

    public WebServiceAutoConfiguration() {
        log.info("启用WebService");
    }

    /**
     * WebService 实例初始完成后，输出可访问的WebService API地址
     *
     * @param provider WebService实例管理器
     * @return LogStartedInfo
     */
    @Bean
    public LogStartedInfo logStartedInfoWebService(ServiceProviderConfig provider) {
        // print logs only when the generated URI has text, so a null result (no provider) logs
        // nothing.
        return new LogStartedInfo() {
            @Override
            public void print(String uriPrefix) {
                String webserviceApiUri = generateWebServiceUri(uriPrefix);
                if (StringUtils.hasText(webserviceApiUri)) {
                    log.info("可访问WebService API：{}", webserviceApiUri);
                }
            }

            private String generateWebServiceUri(String uriPrefix) {
                if (provider != null) {
                    // Properties are looked up through the context holder each time print runs,
                    // not captured when the bean is created.
                    WebServiceProperties webServiceProperties = SpringContextHolder.getBean(WebServiceProperties.class);
                    return (uriPrefix.endsWith("/") ? uriPrefix.substring(0, uriPrefix.length() - 1) : uriPrefix) + webServiceProperties.getServicePath();
                }
                return null;
            }
        };
    }

    @Bean
    public CustomExceptionTranslate exceptionTranslateWebService() {
        return new CustomExceptionTranslate() {
            @Override
            public boolean support(@NonNull Throwable e) {
                // Matches BadRequestException and its subclasses only.
                return e instanceof BadRequestException;
            }

            @Override
            public ApiResult<String> translate(@NonNull Throwable e) {
                // The exception's own message is discarded; callers always get this fixed text.
                return ApiResult.fail(ApiCode.BAD_REQUEST, "WebService请求异常");
            }
        };
    }
}
