/*
 * Mapped superclass giving every entity that extends it an id from a custom Hibernate generator,
 * along with tenant and organisation columns, audit columns and a soft-delete flag. Hibernate's
 * @Where hides rows whose delete flag is neither 0 nor null from entity loads and queries. Two
 * filters, once enabled on a session with their parameter, restrict rows to one tenant id or one
 * tenant organisation id. Before each insert and update, updateTimestamp refreshes the
 * modification time, and equality and hashing rest only on the id.
 */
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
 *
 * 基础实体
 */
@Where(clause = "delete_flag = 0 or delete_flag is null")
@FilterDefs(value = {
        @FilterDef(name = "filterByTenantId", defaultCondition = ":tenant_id = tenant_id",
                parameters = {
                        @ParamDef(name = "tenant_id", type = "long")
                }),
        @FilterDef(name = "filterByTenantOrgId", defaultCondition = ":tenant_org_id = tenant_org_id",
                parameters = {
                        @ParamDef(name = "tenant_org_id", type = "long")
                })
})
@Filters(value = {
        @Filter(name = "filterByTenantId"),
        @Filter(name = "filterByTenantOrgId")
})
@EntityListeners(AuditingEntityListener.class)
@MappedSuperclass
public abstract class BaseModel implements Serializable {
    private static final long serialVersionUID = -6696939650444719776L;

    // The id is filled at persist by the generator named el-id, which is backed by the class in
    // the strategy string; equals relies on this value being non-null.
    @Id
    @GenericGenerator(name = "el-id", strategy = "com.dradanex.cloudt.core.provider.IdGenerator")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "el-id")
    @Comment("记录唯一ID")
    @Column
    private Long id;

    // Marked updatable = false like the other creation and ownership columns: Hibernate writes it
    // on insert only, so changing it through its setter on a saved entity never reaches the row.
    @Comment(value = "所属租户ID", defaultValue = "-1")
    @Column(updatable = false)
    private Long tenantId;

    @Comment("所属组织ID")
    @Column(updatable = false)
    private Long belongOrgId;

    @Comment("租户组织ID")
    @Column(updatable = false)
    private Long tenantOrgId;

    @Comment("备注")
    @Column
    private String remark;

    @Comment("记录创建者ID")
    @Column(updatable = false)
    private Long createUserId;

    @Comment("记录创建者")
    @Column(updatable = false)
    private String creator;

    @Comment("记录创建时间")
    @Column(updatable = false)
    private LocalDateTime createTime;

    @Comment("记录最后更新者ID")
    @Column
    private Long modifyUserId;

    @Comment("记录最后更新者")
    @Column
    private String updater;

    @Comment("记录最后更新时间")
    @Column
    private LocalDateTime modifyTime;

    // Starts at 0 so a new entity satisfies the @Where clause above and can be read back after
    // saving; setting any other non-null value hides the row from later loads.
    @Comment(value = "删除标记", defaultValue = "0")
    @Column
    private Integer deleteFlag = 0;

    @Comment("锁版本")
    @Column
    private Integer auditDataVersion;

    // Marked for removal but still mapped, so the column is still read and written.
    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属组织id")
    @Column
    private Long secBuId;

    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属雇员id")
    @Column
    private Long secUserId;

    @Deprecated(since = "3.2", forRemoval = true)
    @Comment("数据归属公司id")
    @Column
    private Long secOuId;

    // Runs on both persist and update, so it replaces any value passed to setModifyTime before the
    // flush; the creation time is not touched here.
    @PreUpdate
    @PrePersist
    public void updateTimestamp() {
        this.modifyTime = LocalDateTime.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BaseModel) {
            BaseModel b = (BaseModel) o;
            // Compares ids only, not concrete classes: a null id never equals anything but the
            // same reference, while two instances of different subclasses that both carry id 5
            // compare equal.
            return this.getId() != null && Objects.equals(this.getId(), b.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, so an unsaved entity hashes to 31 (Objects.hash of a single null)
        // and its hash changes once an id is assigned; an instance placed in a hash set before
        // saving will not be found there afterwards.
        return Objects.hash(id);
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

    // Returns this for chaining; the declared return type is BaseModel, so a chain must cast to
    // reach subclass setters.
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
