package com.dradanex.boot.web.config;

import com.dradanex.boot.web.common.RequestMappingHandlerMappingCustomizer;
import com.dradanex.boot.support.CloudtInterceptor;
import com.dradanex.boot.web.config.filter.ApiSignatureInterceptor;
import com.dradanex.boot.web.config.support.EnumConverterFactory;
import com.dradanex.boot.web.exception.GlobalExceptionHandler;
import com.dradanex.boot.wrapper.CloudtRequestWrapper;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.format.FormatterRegistry;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Servlet Web自动配置：全局异常处理、字符串转枚举、接口验签拦截器、框架的拦截器（{@link CloudtInterceptor}）、可重复读取请求体的请求包装
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureBefore(CloudtApiSignatureAutoConfiguration.class)
@Import(GlobalExceptionHandler.class)
public class CloudtWebAutoConfiguration implements WebMvcConfigurer {

    private final ObjectProvider<ApiSignatureInterceptor> apiSignatureInterceptors;
    private final ObjectProvider<CloudtInterceptor> cloudtInterceptors;

    public CloudtWebAutoConfiguration(ObjectProvider<ApiSignatureInterceptor> apiSignatureInterceptors,
                                      ObjectProvider<CloudtInterceptor> cloudtInterceptors) {
        this.apiSignatureInterceptors = apiSignatureInterceptors;
        this.cloudtInterceptors = cloudtInterceptors;
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverterFactory(new EnumConverterFactory());
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        apiSignatureInterceptors.forEach(registry::addInterceptor);
        cloudtInterceptors.orderedStream().forEach(registry::addInterceptor);
    }

    /**
     * 将请求包装为{@link CloudtRequestWrapper}，使请求体可重复读取（验签、请求重复标识等需读取请求体）
     *
     * @return 过滤器
     */
    @Bean
    public FilterRegistrationBean<Filter> cloudtRequestWrapperFilter() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) ->
                chain.doFilter(request instanceof HttpServletRequest && !HttpServletUtil.isMultipartContent(request)
                        ? new CloudtRequestWrapper((HttpServletRequest) request) : request, response));
        registration.setOrder(Ordered.LOWEST_PRECEDENCE - 100);
        return registration;
    }

    /**
     * 请求处理器的判断加上各{@link RequestMappingHandlerMappingCustomizer}的限制（如@FeignClient接口不作为请求处理器）
     *
     * @param customizers 定制
     * @return WebMvcRegistrations
     */
    @Bean
    @ConditionalOnMissingBean(WebMvcRegistrations.class)
    public WebMvcRegistrations cloudtWebMvcRegistrations(ObjectProvider<RequestMappingHandlerMappingCustomizer> customizers) {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new RequestMappingHandlerMapping() {
                    @Override
                    protected boolean isHandler(@NonNull Class<?> beanType) {
                        return super.isHandler(beanType) && customizers.orderedStream().allMatch(c -> c.isHandler(beanType));
                    }
                };
            }
        };
    }

    /**
     * 先于{@link GlobalExceptionHandler}注册配置属性（其{@code @ConditionalOnBean}依赖异常配置属性）
     */
    @Configuration(proxyBeanMethods = false)
    @EnableConfigurationProperties({WebProperties.class, CloudtExceptionProperties.class})
    static class CloudtWebPropertiesConfiguration {
    }
}
