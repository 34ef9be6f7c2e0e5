/*
 * Adds the data authorization setup to the Spring context by importing DataAuthConfig through an
 * otherwise empty configuration class.
 */
package com.dradanex.boot;

import com.dradanex.cloudt.core.security.util.DataAuthConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * No proxy is needed, as this class declares no bean methods.
 */
@Configuration(proxyBeanMethods = false)
@Import(value = {DataAuthConfig.class})
class CloudtDataSecurityAutoConfiguration {
}
