package com.dradanex.boot.web.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 异常处理配置
 */
@Data
@ConfigurationProperties(prefix = CloudtExceptionProperties.CONFIG_PREFIX)
public class CloudtExceptionProperties {

    public static final String CONFIG_PREFIX = "elitesland.exception";

    /**
     * 全局异常处理
     */
    private Global global = new Global();

    @Data
    public static class Global {

        /**
         * 是否将异常堆栈返回到结果的errorMsg中，默认否
         */
        private Boolean exceptionDetailToData = false;
    }
}
