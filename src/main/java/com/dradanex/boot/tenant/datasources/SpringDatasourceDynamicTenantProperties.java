package com.dradanex.boot.tenant.datasources;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户数据源（每个租户一个数据库，基于dynamic-datasource）配置
 */
@ConfigurationProperties(prefix = SpringDatasourceDynamicTenantProperties.CONFIG_PREFIX)
public class SpringDatasourceDynamicTenantProperties {

    public static final String CONFIG_PREFIX = "spring.datasource.dynamic.tenant";

    /**
     * 是否开启租户数据源：启动时按表sys_database_source创建各租户的数据源，请求及设置当前租户时切换到租户的数据源
     */
    private boolean tenantDataSourceSwitch = false;

    /**
     * 服务编码，只加载服务编码与之相同的租户数据源，数据源名称为 服务编码_租户编码；为空时使用spring.application.name
     */
    private String appName;

    /**
     * 切换租户数据源的请求路径
     */
    private List<String> includePatterns = new ArrayList<>();

    /**
     * 不切换租户数据源的请求路径
     */
    private List<String> excludePatterns = new ArrayList<>();

    public boolean isTenantDataSourceSwitch() {
        return tenantDataSourceSwitch;
    }

    public void setTenantDataSourceSwitch(boolean tenantDataSourceSwitch) {
        this.tenantDataSourceSwitch = tenantDataSourceSwitch;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<String> getIncludePatterns() {
        return includePatterns;
    }

    public void setIncludePatterns(List<String> includePatterns) {
        this.includePatterns = includePatterns;
    }

    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    @Override
    public String toString() {
        return "SpringDatasourceDynamicTenantProperties(tenantDataSourceSwitch=" + tenantDataSourceSwitch
                + ", appName=" + appName + ", includePatterns=" + includePatterns + ", excludePatterns=" + excludePatterns + ")";
    }
}
