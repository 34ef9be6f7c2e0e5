package com.dradanex.boot.datasecurity.config;

import com.dradanex.boot.common.constant.CompatibleModeEnum;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据权限配置
 */
@Data
@ConfigurationProperties(prefix = DataSecurityProperties.CONFIG_PREFIX)
public class DataSecurityProperties {

    /**
     * 配置前缀
     */
    public static final String CONFIG_PREFIX = "elitesland.data-security";

    /**
     * 是否启用数据权限
     */
    private Boolean enabled = true;

    /**
     * 没有匹配的规则时是否允许访问全部数据；为false时不返回数据，且业务对象中未授权的字段不可读
     */
    private Boolean defaultAllow = true;

    /**
     * 同一字段存在多个字段权限时，是否可读优先
     */
    private Boolean conflictShow = true;

    /**
     * 拥有全部数据权限的角色编码
     */
    private String allPermissionRole;

    /**
     * 规则的兼容模式：OLDEST只匹配旧版规则，LATEST只匹配新版规则，为空时都匹配
     */
    private CompatibleModeEnum compatible;

    /**
     * 字段权限
     */
    private FieldPermission fieldPermission = new FieldPermission();

    /**
     * UDC值过滤
     */
    private Udc udc = new Udc();

    @Data
    public static class FieldPermission {

        /**
         * 是否启用字段权限
         */
        private Boolean enabled = true;

        /**
         * 不可读的字符串字段的占位值，为空时置为null
         */
        private String placeholder;
    }

    @Data
    public static class Udc {

        /**
         * 是否按数据权限过滤UDC值
         */
        private Boolean enabled = true;
    }
}
