package com.dradanex.boot.swagger.config;

import com.dradanex.boot.swagger.openapi.client.OpenApiRpcClientProvider;
import com.dradanex.boot.swagger.openapi.service.impl.OpenApiService;

import java.lang.reflect.Field;
import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

import springfox.documentation.oas.mappers.ServiceModelToOpenApiMapper;
import springfox.documentation.spring.web.DocumentationCache;
import springfox.documentation.spring.web.plugins.WebMvcRequestHandlerProvider;

/**
 * Swagger（springfox）：服务的OpenAPI文档接口（{@code /rpc/cloudt/swagger/openapi}）
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass(WebMvcRequestHandlerProvider.class)
@AutoConfigureAfter(name = "springfox.boot.starter.autoconfigure.OpenApiAutoConfiguration")
public class CloudtSwaggerAutoConfiguration {

    /**
     * springfox 3.0.0只支持AntPathMatcher的映射：去掉使用PathPatternParser的映射（如actuator端点），否则启动时空指针
     *
     * @return BeanPostProcessor
     */
    @Bean
    public static BeanPostProcessor springfoxHandlerMappingsBeanPostProcessor() {
        return new BeanPostProcessor() {
            @Override
            @SuppressWarnings("unchecked")
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof WebMvcRequestHandlerProvider) {
                    Field field = ReflectionUtils.findField(bean.getClass(), "handlerMappings");
                    ReflectionUtils.makeAccessible(field);
                    List<RequestMappingInfoHandlerMapping> mappings = (List<RequestMappingInfoHandlerMapping>) ReflectionUtils.getField(field, bean);
                    mappings.removeIf(mapping -> mapping.getPatternParser() != null);
                }
                return bean;
            }
        };
    }

    @Bean
    @ConditionalOnBean({DocumentationCache.class, ServiceModelToOpenApiMapper.class})
    public OpenApiService openApiService(DocumentationCache documentationCache, ServiceModelToOpenApiMapper openApiMapper) {
        return new OpenApiService(documentationCache, openApiMapper);
    }

    @Bean
    @ConditionalOnBean(OpenApiService.class)
    public OpenApiRpcClientProvider openApiRpcClientProvider(OpenApiService openApiService) {
        return new OpenApiRpcClientProvider(openApiService);
    }
}
