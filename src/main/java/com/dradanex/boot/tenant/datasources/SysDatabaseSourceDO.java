/*
 * JPA entity for table sys_database_source, one row per data source entry: display name, JDBC
 * driver class, connection URL, credentials, and the service code and tenant code it serves. Id,
 * audit and tenant-ownership columns come from BaseModel. `@DynamicUpdate` makes Hibernate write
 * only changed columns in each UPDATE. All seven columns are mapped `nullable = false`, yet the
 * setters accept null, so a missing value only fails when the row is flushed.
 */
package com.dradanex.boot.tenant.datasources;

import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.cloudt.common.annotation.Comment;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * <p>
 * 数据源表
 * </p>
 */
@Entity
@Table(name = "sys_database_source")
@Comment("数据源表")
@DynamicUpdate
public class SysDatabaseSourceDO extends BaseModel implements Serializable {

    /**
     * 版本序列化序列id
     */
    private static final long serialVersionUID = -9108782966426923730L;
    /**
     * 数据源名称
     */
    @ApiModelProperty("数据源名称")
    @Comment("数据源名称")
    @Column(nullable = false)
    private String dbsName;
    /**
     * 驱动类
     */
    @ApiModelProperty("驱动类")
    @Comment("驱动类")
    @Column(nullable = false)
    private String dbsDriverClass;
    /**
     * 连接地址
     */
    @ApiModelProperty("连接地址")
    @Comment("连接地址")
    @Column(nullable = false)
    private String dbsUrl;
    /**
     * 用户名
     */
    @ApiModelProperty("用户名")
    @Comment("驱动类")
    @Column(nullable = false)
    private String dbsUsername;
    /**
     * 密码
     */
    @ApiModelProperty("密码")
    @Comment("驱动类")
    @Column(nullable = false)
    private String dbsPassword;
    /**
     * 服务编码
     */
    @ApiModelProperty("服务编码")
    @Comment("服务编码")
    @Column(nullable = false)
    private String serviceCode;
    /**
     * 数据源租户编码
     */
    @ApiModelProperty("数据源租户编码")
    @Comment("数据源租户编码")
    @Column(nullable = false)
    private String tenantCode;

    public String getDbsName() {
        return dbsName;
    }

    public String getDbsDriverClass() {
        return dbsDriverClass;
    }

    public String getDbsUrl() {
        return dbsUrl;
    }

    public String getDbsUsername() {
        return dbsUsername;
    }

    public String getDbsPassword() {
        return dbsPassword;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * Each setter returns `this`, so a row can be filled in one chain, for example `new
     * SysDatabaseSourceDO().setDbsName("a").setDbsUrl("jdbc:...")`. No setter checks or trims its
     * value.
     */
    public SysDatabaseSourceDO setDbsName(String dbsName) {
        this.dbsName = dbsName;
        return this;
    }

    public SysDatabaseSourceDO setDbsDriverClass(String dbsDriverClass) {
        this.dbsDriverClass = dbsDriverClass;
        return this;
    }

    public SysDatabaseSourceDO setDbsUrl(String dbsUrl) {
        this.dbsUrl = dbsUrl;
        return this;
    }

    public SysDatabaseSourceDO setDbsUsername(String dbsUsername) {
        this.dbsUsername = dbsUsername;
        return this;
    }

    public SysDatabaseSourceDO setDbsPassword(String dbsPassword) {
        this.dbsPassword = dbsPassword;
        return this;
    }

    public SysDatabaseSourceDO setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
        return this;
    }

    public SysDatabaseSourceDO setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    /**
     * Built from the getters and covering only this class's seven fields; id and the BaseModel
     * audit fields are not printed. A null password prints as "null" and any other value as the
     * fixed mask, so the output shows whether a password is set but never its length or content.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return "SysDatabaseSourceDO" +
                "(dbsName=" + getDbsName() +
                ", dbsDriverClass=" + getDbsDriverClass() +
                ", dbsUrl=" + getDbsUrl() +
                ", dbsUsername=" + getDbsUsername() +
                ", dbsPassword=" + (getDbsPassword() == null ? null : "******") +
                ", serviceCode=" + getServiceCode() +
                ", tenantCode=" + getTenantCode() +
                ")";
    }
}
