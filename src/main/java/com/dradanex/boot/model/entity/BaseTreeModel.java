/*
 * Extends the common base entity with the columns that place a row in a tree: parent id, root id,
 * left and right numbers, depth and sort order, all mapped into each subclass's table. The class
 * only holds these values, and its setters assign them without checks, so keeping them consistent
 * across rows is left to the callers.
 */
package com.dradanex.boot.model.entity;

import com.dradanex.cloudt.common.annotation.Comment;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 基础树状实体
 *
 */
@MappedSuperclass
public abstract class BaseTreeModel extends BaseModel {
    private static final long serialVersionUID = -1736497525523946862L;

    /**
     * Matches the -1 default declared for the parent id column below, so code can compare pId
     * against this constant.
     */
    public static final long DEFAULT_PARENT = -1L;

    @Column
    @Comment(value = "上级节点ID", defaultValue = "-1")
    private Long pId;

    @Column
    @Comment("根节点ID")
    private Long rootId;

    @Column
    @Comment("左节点序号")
    private Integer lft;

    @Column
    @Comment("右节点序号")
    private Integer rgt;

    @Column
    @Comment(value = "深度", defaultValue = "0")
    private Integer depth;

    @Column
    @Comment(value = "顺序", defaultValue = "0")
    private Integer sortNo;

    public Long getPId() {
        return pId;
    }

    public Long getRootId() {
        return rootId;
    }

    public Integer getLft() {
        return lft;
    }

    public Integer getRgt() {
        return rgt;
    }

    public Integer getDepth() {
        return depth;
    }

    public Integer getSortNo() {
        return sortNo;
    }

    public void setPId(Long pId) {
        this.pId = pId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

    public void setLft(Integer lft) {
        this.lft = lft;
    }

    public void setRgt(Integer rgt) {
        this.rgt = rgt;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
    }
}
