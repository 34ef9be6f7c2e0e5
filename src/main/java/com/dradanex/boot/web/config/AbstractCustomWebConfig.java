/*
 * Base for the web config classes, giving them the application name, or a fixed placeholder when
 * spring.application.name is unset.
 */
package com.dradanex.boot.web.config;

import org.springframework.beans.factory.annotation.Value;

abstract class AbstractCustomWebConfig {

    /**
     * 应用名
     */
    @Value("${spring.application.name:未知项目}")
    protected String applicationName;

}
