package com.dradanex.boot.excel.config;

import com.dradanex.boot.swagger.common.BaseSwaggerConfig;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;

import springfox.documentation.spring.web.plugins.Docket;

/**
 * Swagger 配置 - EXCEL
 *
 */
@ConditionalOnProperty(prefix = "knife4j", name = "enable", havingValue = "true")
@ConditionalOnClass(value = {BaseSwaggerConfig.class})
class ExcelSwaggerConfig extends BaseSwaggerConfig {

    public ExcelSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver,
                              ServerProperties serverProperties) {
        super(openApiExtensionResolver, serverProperties);
    }

    @Bean
    public Docket cloudtExcelApi() {
        final String groupName = "CloudtExcelAPI";
        final String basePackage = "com.dradanex.boot.excel";
        return createDocket(groupName, new String[]{basePackage});
    }
}
