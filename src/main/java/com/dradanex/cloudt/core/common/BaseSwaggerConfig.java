package com.dradanex.cloudt.core.common;

import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import org.springframework.boot.autoconfigure.web.ServerProperties;

/**
 * Swagger分组配置的基类（兼容旧包名），同{@link com.dradanex.boot.swagger.common.BaseSwaggerConfig}
 */
public abstract class BaseSwaggerConfig extends com.dradanex.boot.swagger.common.BaseSwaggerConfig {

    protected BaseSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver, ServerProperties serverProperties) {
        super(openApiExtensionResolver, serverProperties);
    }
}
