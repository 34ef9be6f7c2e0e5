package com.dradanex.boot.xxljob.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * XXL-Job执行器配置
 */
@ConfigurationProperties(prefix = XxlJobProperties.CONFIG_PREFIX)
public class XxlJobProperties {

    public static final String CONFIG_PREFIX = "elitesland.xxl-job";

    /**
     * 是否启用执行器
     */
    private Boolean enabled = false;

    /**
     * 调度中心地址，多个以逗号分隔
     */
    private String adminAddresses;

    /**
     * 与调度中心通讯的令牌
     */
    private String accessToken;

    /**
     * 执行器名称，默认为spring.application.name
     */
    private String appName;

    /**
     * 执行器注册地址，为空时使用 ip:port
     */
    private String address;

    /**
     * 执行器IP，为空时自动获取
     */
    private String ip;

    /**
     * 执行器端口
     */
    private int port = 9999;

    /**
     * 任务日志路径
     */
    private String logPath;

    /**
     * 任务日志保留天数
     */
    private int logRetentionDays = 30;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getAdminAddresses() {
        return adminAddresses;
    }

    public void setAdminAddresses(String adminAddresses) {
        this.adminAddresses = adminAddresses;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public int getLogRetentionDays() {
        return logRetentionDays;
    }

    public void setLogRetentionDays(int logRetentionDays) {
        this.logRetentionDays = logRetentionDays;
    }
}
