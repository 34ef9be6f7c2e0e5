package com.dradanex.boot.model.bo;

/**
 * 树节点的位置信息
 */
public class TreeNodeBO {

    private Long id;
    private Long pId;
    private Long rootId;
    private Integer lft;
    private Integer rgt;
    private Integer depth;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPId() {
        return pId;
    }

    public Long getPid() {
        return pId;
    }

    public void setPid(Long pId) {
        this.pId = pId;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

    public Integer getLft() {
        return lft;
    }

    public void setLft(Integer lft) {
        this.lft = lft;
    }

    public Integer getRgt() {
        return rgt;
    }

    public void setRgt(Integer rgt) {
        this.rgt = rgt;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }
}
