/*
 * Registers a knife4j Swagger document group for the compensation controllers, only when the
 * property knife4j.enable equals "true". The inherited createDocket builds the Docket from a title
 * and a package list, using the extension resolver and server properties handed to the base class
 * by the constructor.
 */
package com.dradanex.boot.compensate.config;

import com.dradanex.cloudt.core.common.BaseSwaggerConfig;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.spring.web.plugins.Docket;

/**
 * 补偿机制SwaggerConfig
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(
		prefix = "knife4j",
		name = "enable",
		havingValue = "true"
)
public class CompensateSwaggerConfig extends BaseSwaggerConfig {

	/**
	 * Spring supplies both beans; the base class keeps them for building every Docket it creates.
	 */
	public CompensateSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver,
								   ServerProperties serverProperties) {
		super(openApiExtensionResolver, serverProperties);
	}

	@Bean
	public Docket createCompensateApi(){
		// The title CompensateMQ and this single package are the only inputs to the group.
		return createDocket("CompensateMQ", new String[]{
			"com.dradanex.boot.compensate.controller"
		});
	}

}
