/*
 * Spring Boot configuration properties bound under CONFIG_PREFIX. They hold the on/off switches
 * for the plugins, the field names that auto-fill covers on insert and on update, and the class
 * name of the Map type handler. Interceptors read them lazily through getProps. Relaxed binding
 * maps a key such as the prefix followed by "enabled-data-security=false" onto the matching
 * setter.
 */
package com.dradanex.boot.mybatis.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置属性
 */
@ConfigurationProperties(prefix = CloudtMybatisProperties.CONFIG_PREFIX)
public class CloudtMybatisProperties {

    /**
     * 配置前缀
     */
    public static final String CONFIG_PREFIX = "elitesland.mybatis";

    /**
     * 是否启用。默认true
     */
    private boolean enabled = true;

    /**
     * 是否启用数据权限
     */
    private boolean enabledDataSecurity = true;

    /**
     * 是否启用分页
     */
    private boolean enabledPagination = true;

    /**
     * 是否启用字段自动填充
     */
    private boolean enabledAutoFill = true;

    /**
     * 自动填充插入字段
     */
    private List<String> autoInsertFillFields = List.of(
            "tenantId", "belongOrgId", "tenantOrgId",
            "createUserId", "creator", "createTime",
            "modifyUserId", "updater", "modifyTime",
            "deleteFlag"
    );

    /**
     * 自动填充更新字段
     */
    private List<String> autoUpdateFillFields = List.of(
            "modifyUserId", "updater", "modifyTime",
            "deleteFlag"
    );

    /**
     * 是否启用逻辑删除
     */
    private boolean enabledAutoLogicDelete = true;

    /**
     * Map类型的自定义类型处理器
     */
    private String mapTypeHandler = "com.dradanex.boot.mybatis.common.typehandler.CloudtMapTypeHandler";

    /**
     * All five switches default to true, so each feature stays on unless configuration sets it to
     * false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabledDataSecurity() {
        return enabledDataSecurity;
    }

    public void setEnabledDataSecurity(boolean enabledDataSecurity) {
        this.enabledDataSecurity = enabledDataSecurity;
    }

    public boolean isEnabledPagination() {
        return enabledPagination;
    }

    public void setEnabledPagination(boolean enabledPagination) {
        this.enabledPagination = enabledPagination;
    }

    public boolean isEnabledAutoFill() {
        return enabledAutoFill;
    }

    public void setEnabledAutoFill(boolean enabledAutoFill) {
        this.enabledAutoFill = enabledAutoFill;
    }

    public boolean isEnabledAutoLogicDelete() {
        return enabledAutoLogicDelete;
    }

    public void setEnabledAutoLogicDelete(boolean enabledAutoLogicDelete) {
        this.enabledAutoLogicDelete = enabledAutoLogicDelete;
    }

    /**
     * The default lists come from List.of and are immutable; adding to them throws
     * UnsupportedOperationException. Configuration must replace a list through the setter, not
     * change it in place.
     */
    public List<String> getAutoInsertFillFields() {
        return autoInsertFillFields;
    }

    public void setAutoInsertFillFields(List<String> autoInsertFillFields) {
        this.autoInsertFillFields = autoInsertFillFields;
    }

    /**
     * By default, updates fill only the modifier fields and deleteFlag. The tenant, organisation
     * and creator fields are filled only on insert.
     */
    public List<String> getAutoUpdateFillFields() {
        return autoUpdateFillFields;
    }

    public void setAutoUpdateFillFields(List<String> autoUpdateFillFields) {
        this.autoUpdateFillFields = autoUpdateFillFields;
    }

    /**
     * Holds a fully qualified class name as text. By default it names CloudtMapTypeHandler.
     */
    public String getMapTypeHandler() {
        return mapTypeHandler;
    }

    public void setMapTypeHandler(String mapTypeHandler) {
        this.mapTypeHandler = mapTypeHandler;
    }
}
