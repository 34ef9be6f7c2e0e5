/*
 * Persistent row of the common_org_bu_treed table that records where one organisation sits inside
 * an organisation tree: its parent id, sort order, depth, slash-separated code path, tree id,
 * organisation id and code, and a logical-delete flag. The id comes from a Hibernate generator and
 * is keyed into equality and hashing. Setters return the instance so that fields can be set in one
 * chain. The class is marked deprecated for removal.
 */
package com.dradanex.cloudt.core.entity;

import com.dradanex.cloudt.common.annotation.Comment;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;

/**
 * The two indexes serve queries that filter on the parent id or on the code path. With
 * DynamicInsert and DynamicUpdate, Hibernate leaves null columns out of inserts and unchanged
 * columns out of updates, so the defaults pid 0 and level 1 are written unless they are
 * overwritten.
 */
@Table(name = "common_org_bu_treed", indexes = {
        @Index(name = "idx_bu_tree_pid", columnList = "pid"),
        @Index(name = "idx_bu_tree_code_path", columnList = "codePath")
})
@org.hibernate.annotations.Table(appliesTo = "common_org_bu_treed", comment = "组织树明细")
@DynamicInsert
@DynamicUpdate
@ApiModel(value = "组织树明细", description = "组织树明细")
@Deprecated(forRemoval = true, since = "3.1.0")
public class SecOrgBuTreedDO implements Serializable {
    private static final long serialVersionUID = 962273096140553301L;

    // The id is produced by the "el-id" generator backed by IdGenerator. It is serialized to JSON
    // as a string, which keeps 64-bit values exact for JavaScript clients that cannot hold longs
    // beyond 53 bits.
    @Id
    @GenericGenerator(name = "el-id", strategy = "com.dradanex.cloudt.core.provider.IdGenerator")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "el-id")
    @JsonSerialize(using = ToStringSerializer.class)
    @ApiModelProperty("记录唯一ID")
    @Comment("记录唯一ID")
    @Column
    private Long id;


    /** 上级ID */
    @ApiModelProperty(value = "上级ID")
    @Comment("上级ID")
    @Column
    private Long pid = 0L;

    /** 排序号 */
    @ApiModelProperty(value = "排序号")
    @Comment("排序号")
    @Column
    private Integer sortNo;

    /** 层级 */
    @ApiModelProperty(value = "层级")
    @Comment("层级")
    @Column
    private Integer level = 1;

    /** 树型结构编号全路径 - 使用/隔离 */
    @ApiModelProperty(value = "树型结构编号全路径，使用/隔离")
    @Comment("树型结构编号全路径，使用/隔离")
    @Column
    private String codePath;

    /** 组织树ID */
    @ApiModelProperty(value = "组织树ID")
    @Comment("组织树ID")
    @Column
    private Long buTreeId;

    /** 组织节点id */
    @ApiModelProperty(value = "组织ID")
    @Comment("组织ID")
    @Column
    private Long buId;

    /** 组织编号 */
    @ApiModelProperty(value = "组织编号")
    @Comment("记录唯一ID")
    @Column
    private String buCode;

    /** 删除标记 */
    @ApiModelProperty(value = "逻辑删除，0：未删除，1：已删除")
    @Comment("逻辑删除，0：未删除，1：已删除")
    @Column
    private Integer deleteFlag;

    // Equality rests on the id once the reference and type checks pass, so the id must be set
    // before the final comparison runs.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SecOrgBuTreedDO)) return false;
        if (!super.equals(o)) return false;
        SecOrgBuTreedDO entity = (SecOrgBuTreedDO) o;
        return this.getId().equals(entity.getId());
    }

    /**
     * 使用主键hash
     */
    @Override
    public int hashCode() {
        // Objects.hash wraps the id in a one-element array. A null id therefore hashes to 31, that
        // is 31 * 1 + 0, rather than failing.
        return Objects.hash(getId());
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public Integer getSortNo() {
        return sortNo;
    }

    public Integer getLevel() {
        return level;
    }

    public String getCodePath() {
        return codePath;
    }

    public Long getBuTreeId() {
        return buTreeId;
    }

    public Long getBuId() {
        return buId;
    }

    public String getBuCode() {
        return buCode;
    }

    public Integer getDeleteFlag() {
        return deleteFlag;
    }

    // Each setter returns this, so a node can be built as new
    // SecOrgBuTreedDO().setPid(1L).setLevel(2).setCodePath(...).
    public SecOrgBuTreedDO setId(Long id) {
        this.id = id;
        return this;
    }

    public SecOrgBuTreedDO setPid(Long pid) {
        this.pid = pid;
        return this;
    }

    public SecOrgBuTreedDO setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
        return this;
    }

    public SecOrgBuTreedDO setLevel(Integer level) {
        this.level = level;
        return this;
    }

    public SecOrgBuTreedDO setCodePath(String codePath) {
        this.codePath = codePath;
        return this;
    }

    public SecOrgBuTreedDO setBuTreeId(Long buTreeId) {
        this.buTreeId = buTreeId;
        return this;
    }

    public SecOrgBuTreedDO setBuId(Long buId) {
        this.buId = buId;
        return this;
    }

    public SecOrgBuTreedDO setBuCode(String buCode) {
        this.buCode = buCode;
        return this;
    }

    public SecOrgBuTreedDO setDeleteFlag(Integer deleteFlag) {
        this.deleteFlag = deleteFlag;
        return this;
    }

    @Override
    public String toString() {
        // The fields are read through the getters in declaration order. A fresh instance prints
        // pid=0 and level=1 and shows null for every other field.
        return "SecOrgBuTreedDO(" +
                "id=" + getId() +
                ", pid=" + getPid() +
                ", sortNo=" + getSortNo() +
                ", level=" + getLevel() +
                ", codePath=" + getCodePath() +
                ", buTreeId=" + getBuTreeId() +
                ", buId=" + getBuId() +
                ", buCode=" + getBuCode() +
                ", deleteFlag=" + getDeleteFlag() +
                ")";
    }
}
