package com.dradanex.boot.swagger.common;

import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import java.util.Arrays;
import java.util.function.Predicate;

import org.springframework.boot.autoconfigure.web.ServerProperties;

import springfox.documentation.RequestHandler;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * Swagger（knife4j）分组配置的基类：子类以{@link #createDocket(String, String[])}创建接口文档分组
 */
public abstract class BaseSwaggerConfig {

    /**
     * knife4j的扩展配置
     */
    protected final OpenApiExtensionResolver openApiExtensionResolver;

    /**
     * 服务配置（供子类使用）
     */
    protected final ServerProperties serverProperties;

    protected BaseSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver, ServerProperties serverProperties) {
        this.openApiExtensionResolver = openApiExtensionResolver;
        this.serverProperties = serverProperties;
    }

    /**
     * 创建接口文档分组
     *
     * @param groupName    分组名称
     * @param basePackages 接口所在的包
     * @return 分组
     */
    protected Docket createDocket(String groupName, String[] basePackages) {
        Predicate<RequestHandler> apis = Arrays.stream(basePackages).map(RequestHandlerSelectors::basePackage)
                .reduce(Predicate::or).orElse(RequestHandlerSelectors.none());
        return new Docket(DocumentationType.OAS_30)
                .apiInfo(new ApiInfoBuilder().title(groupName).build())
                .groupName(groupName)
                .select()
                .apis(apis)
                .paths(PathSelectors.any())
                .build()
                .extensions(openApiExtensionResolver.buildExtensions(groupName));
    }
}
