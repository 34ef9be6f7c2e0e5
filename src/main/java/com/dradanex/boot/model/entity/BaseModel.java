package com.dradanex.boot.model.entity;

import com.dradanex.cloudt.common.annotation.Comment;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.ParamDef;
import org.hibernate.annotations.Where;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * 描述：应用模型基础依赖
 *
 */
@EntityListeners(AuditingEntityListener.class)
@FilterDefs({
        @FilterDef(name = "filterByTenantId", defaultCondition = ":tenant_id = tenant_id",
                parameters = @ParamDef(name = "tenant_id", type = "long")
        ),
        @FilterDef(name = "filterByTenantOrgId", defaultCondition = ":tenant_org_id = tenant_org_id",
                parameters = @ParamDef(name = "tenant_org_id", type = "long")
        )
})
@Filters({
        @Filter(name = "filterByTenantId"),
        @Filter(name = "filterByTenantOrgId")
})
@Where(clause = "delete_flag = 0 or delete_flag is null")
@MappedSuperclass
public abstract class BaseModel implements Serializable {
    private static final long serialVersionUID = -6696939650444719776L;
    /**
     * 记录唯一ID
     */
    @Id
    @GenericGenerator(name = "el-id", strategy = "com.dradanex.cloudt.core.provider.IdGenerator")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "el-id")
    @Comment("记录唯一ID")
    @Column
    private Long id;

    /**
     * 所属租户ID
     */
    @Comment(value = "所属租户ID", defaultValue = "-1")
    @Column(updatable = false)
    private Long tenantId;

    /**
     * 所属组织ID
     */
    @Comment("所属组织ID")
    @Column(updatable = false)
    private Long belongOrgId;

    /**
     * 租户组织ID
     */
    @Comment("租户组织ID")
    @Column(updatable = false)
    private Long tenantOrgId;

    /**
     * 备注
     */
    @Comment("备注")
    @Column
    private String remark;

    /**
     * 记录创建者ID
     */
    @Comment("记录创建者ID")
    @Column(updatable = false)
    private Long createUserId;

    /**
     * 记录创建者
     */
    @Comment("记录创建者")
    @Column(updatable = false)
    private String creator;

    /**
     * 记录创建时间
     */
    @Comment("记录创建时间")
    @Column(updatable = false)
    private LocalDateTime createTime;

    /**
     * 更新记录人id
     */
    @Comment("记录最后更新者ID")
    @Column
    private Long modifyUserId;

    /**
     * 记录最后更新者
     */
    @Comment("记录最后更新者")
    @Column
    private String updater;

    /**
     * 记录最后更新时间
     */
    @Comment("记录最后更新时间")
    @Column
    private LocalDateTime modifyTime;

    /**
     * 删除标记
     */
    @Comment(value = "删除标记", defaultValue = "0")
    @Column
    private Integer deleteFlag = 0;

    /**
     * 审计数据版本
     */
    @Comment("锁版本")
    @Column
    private Integer auditDataVersion;

    /**
     * 数据归属组织id
     */
    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属组织id")
    @Column
    private Long secBuId;

    /**
     * 数据归属雇员id
     */
    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属雇员id")
    @Column
    private Long secUserId;

    /**
     * 数据归属公司id
     */
    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属公司id")
    @Column
    private Long secOuId;

    @PreUpdate
    @PrePersist
    public void updateTimestamp() {
        this.modifyTime = LocalDateTime.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof BaseModel b) {
            return getId() != null && Objects.equals(getId(), b.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void clearBaseModel() {
        id = null;
        tenantId = null;
        belongOrgId = null;
        tenantOrgId = null;
        remark = null;
        createUserId = null;
        creator = null;
        createTime = null;
        modifyUserId = null;
        updater = null;
        modifyTime = null;
        deleteFlag = null;
        auditDataVersion = null;
        secBuId = null;
        secUserId = null;
        secOuId = null;
    }

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getBelongOrgId() {
        return belongOrgId;
    }

    public Long getTenantOrgId() {
        return tenantOrgId;
    }

    public String getRemark() {
        return remark;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public String getCreator() {
        return creator;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public Long getModifyUserId() {
        return modifyUserId;
    }

    public String getUpdater() {
        return updater;
    }

    public LocalDateTime getModifyTime() {
        return modifyTime;
    }

    public Integer getDeleteFlag() {
        return deleteFlag;
    }

    public Integer getAuditDataVersion() {
        return auditDataVersion;
    }

    @Deprecated
    public Long getSecBuId() {
        return secBuId;
    }

    @Deprecated
    public Long getSecUserId() {
        return secUserId;
    }

    @Deprecated
    public Long getSecOuId() {
        return secOuId;
    }

    public BaseModel setId(Long id) {
        this.id = id;
        return this;
    }

    public BaseModel setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public BaseModel setBelongOrgId(Long belongOrgId) {
        this.belongOrgId = belongOrgId;
        return this;
    }

    public BaseModel setTenantOrgId(Long tenantOrgId) {
        this.tenantOrgId = tenantOrgId;
        return this;
    }

    public BaseModel setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public BaseModel setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public BaseModel setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public BaseModel setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
        return this;
    }

    public BaseModel setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }

    public BaseModel setUpdater(String updater) {
        this.updater = updater;
        return this;
    }

    public BaseModel setModifyTime(LocalDateTime modifyTime) {
        this.modifyTime = modifyTime;
        return this;
    }

    public BaseModel setDeleteFlag(Integer deleteFlag) {
        this.deleteFlag = deleteFlag;
        return this;
    }

    public BaseModel setAuditDataVersion(Integer auditDataVersion) {
        this.auditDataVersion = auditDataVersion;
        return this;
    }

    @Deprecated
    public BaseModel setSecBuId(Long secBuId) {
        this.secBuId = secBuId;
        return this;
    }

    @Deprecated
    public BaseModel setSecUserId(Long secUserId) {
        this.secUserId = secUserId;
        return this;
    }

    @Deprecated
    public BaseModel setSecOuId(Long secOuId) {
        this.secOuId = secOuId;
        return this;
    }
}
