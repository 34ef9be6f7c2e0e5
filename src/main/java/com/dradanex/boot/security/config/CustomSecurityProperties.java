package com.dradanex.boot.security.config;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 接口权限配置
 */
@Data
@ConfigurationProperties(prefix = "elitesland.security")
public class CustomSecurityProperties {

    /**
     * 是否启用接口权限校验
     */
    private Boolean permissionEnabled = false;

    /**
     * 是否启用数据权限
     */
    private Boolean permissionDataEnabled = false;

    /**
     * 权限元数据在本地缓存的时长
     */
    private Duration localCachedTime = Duration.ofMinutes(5);

    /**
     * 接口未配置权限时是否允许访问
     */
    private boolean allowOnNoMetadata = false;

    /**
     * 关注权限的应用编码，为空时为当前应用，含*时为所有应用
     */
    private Set<String> filterAppCodes = new HashSet<>();

    /**
     * 不校验接口权限的角色编码（不含角色前缀）
     */
    private Set<String> ignoreRoles = new HashSet<>();
}
