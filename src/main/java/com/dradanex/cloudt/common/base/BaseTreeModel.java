/*
 * Deprecated mapped superclass that adds nothing to the boot BaseTreeModel, kept so the old
 * package name still works.
 */
package com.dradanex.cloudt.common.base;

import javax.persistence.MappedSuperclass;

/**
 * 树 业务实体基类
 * 包含字段：lft,rgt,depth,pId,sortNo,rootId
 *
 */
@MappedSuperclass
@Deprecated(forRemoval = true)
public abstract class BaseTreeModel extends com.dradanex.boot.model.entity.BaseTreeModel {

    private static final long serialVersionUID = -1736497525523946852L;
}
