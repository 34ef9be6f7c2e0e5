package com.dradanex.boot.data.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据层配置
 */
@ConfigurationProperties(prefix = CloudtDataProperties.CONFIG_PREFIX)
public class CloudtDataProperties {

    public static final String CONFIG_PREFIX = "elitesland.data";

    /**
     * 审计时记录的操作人名称
     */
    private AuditorType auditorType = AuditorType.FULL_NAME;

    public AuditorType getAuditorType() {
        return auditorType;
    }

    public void setAuditorType(AuditorType auditorType) {
        this.auditorType = auditorType;
    }

    public enum AuditorType {
        /**
         * 姓名
         */
        FULL_NAME,
        /**
         * 账号
         */
        USER_NAME,
        /**
         * 自定义
         */
        CUSTOM
    }
}
