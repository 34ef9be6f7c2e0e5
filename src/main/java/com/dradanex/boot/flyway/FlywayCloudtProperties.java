package com.dradanex.boot.flyway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据库版本管理（Flyway）配置
 */
@ConfigurationProperties(prefix = FlywayCloudtProperties.CONFIG_PREFIX)
public class FlywayCloudtProperties {

    public static final String CONFIG_PREFIX = "elitesland.flyway";

    /**
     * 启动时是否迁移系统默认的schema
     */
    private boolean enabled = false;

    /**
     * 系统默认的数据库脚本路径，其下可按项目、数据库厂商分目录
     */
    private List<String> locationSys = new ArrayList<>(List.of("classpath:db/sys"));

    /**
     * 租户的数据库脚本路径，其下可按项目、数据库厂商分目录
     */
    private List<String> locationTenant = new ArrayList<>(List.of("classpath:db/tenant"));

    /**
     * 系统默认的schema
     */
    private String schemaDefault = "public";

    /**
     * 项目名称，存在同名目录时使用其中的脚本
     */
    private String project;

    private boolean baselineOnMigrate = true;

    private String baselineVersion = "1";

    private boolean validateOnMigrate = true;

    private boolean validateMigrationNaming = false;

    private boolean outOfOrder = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Collection<String> getLocationSys() {
        return locationSys;
    }

    public void setLocationSys(List<String> locationSys) {
        this.locationSys = locationSys;
    }

    public Collection<String> getLocationTenant() {
        return locationTenant;
    }

    public void setLocationTenant(List<String> locationTenant) {
        this.locationTenant = locationTenant;
    }

    public String getSchemaDefault() {
        return schemaDefault;
    }

    public void setSchemaDefault(String schemaDefault) {
        this.schemaDefault = schemaDefault;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isBaselineOnMigrate() {
        return baselineOnMigrate;
    }

    public void setBaselineOnMigrate(boolean baselineOnMigrate) {
        this.baselineOnMigrate = baselineOnMigrate;
    }

    public String getBaselineVersion() {
        return baselineVersion;
    }

    public void setBaselineVersion(String baselineVersion) {
        this.baselineVersion = baselineVersion;
    }

    public boolean isValidateOnMigrate() {
        return validateOnMigrate;
    }

    public void setValidateOnMigrate(boolean validateOnMigrate) {
        this.validateOnMigrate = validateOnMigrate;
    }

    public boolean isValidateMigrationNaming() {
        return validateMigrationNaming;
    }

    public void setValidateMigrationNaming(boolean validateMigrationNaming) {
        this.validateMigrationNaming = validateMigrationNaming;
    }

    public boolean isOutOfOrder() {
        return outOfOrder;
    }

    public void setOutOfOrder(boolean outOfOrder) {
        this.outOfOrder = outOfOrder;
    }
}
