/*
 * Carries one tenant's database connection details (driver, URL, database name, port, credentials,
 * network address) together with the service code, tenant code and tenant organization id that tie
 * that database to a tenant. Each getter returns its field as stored. Each setter stores its
 * argument and returns this, so a caller can fill the object in one chained expression.
 */
package com.dradanex.boot.tenant.datasources;

import com.dradanex.boot.model.entity.BaseModel;

import java.io.Serializable;

public class SysDatabaseServiceTenantDTO extends BaseModel implements Serializable {
    private String dbsName; // 数据库唯一码
    private String dbsDriverClass;// 数据库驱动
    private String dbsUrl; // 链接地址
    private String dbsDbName;// 数据库名
    /**
     * The port is kept as text and never parsed here, so a non-numeric value passes through
     * unchecked.
     */
    private String dbsDbPort;// 数据库端口
    private String dbsUsername; // 数据库链接用户名
    private String dbsPassword; // 数据库链接密码
    private String dbsNetaddress; //连接地址
    private String serviceCode;// 服务编码
    private String tenantCode;// 租户编码
    private Long tenantOrgId; // 租户组织ID

    public String getDbsName() {
        return dbsName;
    }

    public String getDbsDriverClass() {
        return dbsDriverClass;
    }

    public String getDbsUrl() {
        return dbsUrl;
    }

    public String getDbsDbName() {
        return dbsDbName;
    }

    public String getDbsDbPort() {
        return dbsDbPort;
    }

    public String getDbsUsername() {
        return dbsUsername;
    }

    public String getDbsPassword() {
        return dbsPassword;
    }

    public String getDbsNetaddress() {
        return dbsNetaddress;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Long getTenantOrgId() {
        return tenantOrgId;
    }

    /**
     * Returning this lets calls chain, for example new
     * SysDatabaseServiceTenantDTO().setDbsName(a).setDbsUrl(b), each step yielding the same
     * instance.
     */
    public SysDatabaseServiceTenantDTO setDbsName(String dbsName) {
        this.dbsName = dbsName;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsDriverClass(String dbsDriverClass) {
        this.dbsDriverClass = dbsDriverClass;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsUrl(String dbsUrl) {
        this.dbsUrl = dbsUrl;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsDbName(String dbsDbName) {
        this.dbsDbName = dbsDbName;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsDbPort(String dbsDbPort) {
        this.dbsDbPort = dbsDbPort;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsUsername(String dbsUsername) {
        this.dbsUsername = dbsUsername;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsPassword(String dbsPassword) {
        this.dbsPassword = dbsPassword;
        return this;
    }

    public SysDatabaseServiceTenantDTO setDbsNetaddress(String dbsNetaddress) {
        this.dbsNetaddress = dbsNetaddress;
        return this;
    }

    public SysDatabaseServiceTenantDTO setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
        return this;
    }

    public SysDatabaseServiceTenantDTO setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    @Override
    public SysDatabaseServiceTenantDTO setTenantOrgId(Long tenantOrgId) {
        this.tenantOrgId = tenantOrgId;
        return this;
    }
}
