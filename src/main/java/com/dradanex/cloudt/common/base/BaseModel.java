/*
 * Deprecated JPA mapped superclass that adds no fields to the boot BaseModel it extends, so
 * entities in the old package keep compiling.
 */
package com.dradanex.cloudt.common.base;

import javax.persistence.MappedSuperclass;

/**
 * 业务实体基类
 * 包含字段：租户ID、数据版本、删除状态、id、创建人、创建时间、修改人、修改时间、创建人ID、创建人租户组织ID、创建人业务组织ID、创建人安全组织ID、修改人ID
 * <p>
 * 废弃，请使用：{@link com.dradanex.boot.model.entity.BaseModel}替代
 *
 */
@MappedSuperclass
@Deprecated(forRemoval = true)
public abstract class BaseModel extends com.dradanex.boot.model.entity.BaseModel {
    /**
     * Explicit serialization id; changing it makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 4868803012181550121L;
}
