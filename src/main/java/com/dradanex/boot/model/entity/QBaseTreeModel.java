/*
 * Querydsl query type for the tree base entity. It adds paths for the six tree properties and
 * re-exposes the base entity's paths through _super, a QBaseModel built on this same instance. As
 * a result, baseTreeModel.id and baseTreeModel._super.id are the same object rooted at this type's
 * variable. Conditions on audit and tree columns can therefore be combined on one alias.
 */
package com.dradanex.boot.model.entity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QBaseTreeModel is a Querydsl query type for BaseTreeModel
 */
public class QBaseTreeModel extends EntityPathBase<BaseTreeModel> {

    private static final long serialVersionUID = 157486250L;

    public static final QBaseTreeModel baseTreeModel = new QBaseTreeModel("baseTreeModel");

    /**
     * Must stay declared above the inherited fields: initializers run in textual order, and each
     * inherited field reads a path from _super, which would still be null and throw a
     * NullPointerException if this line moved below them.
     */
    public final QBaseModel _super = new QBaseModel(this);

    //inherited
    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    //inherited
    public final NumberPath<Long> belongOrgId = _super.belongOrgId;

    //inherited
    public final DateTimePath<java.time.LocalDateTime> createTime = _super.createTime;

    //inherited
    public final NumberPath<Long> createUserId = _super.createUserId;

    //inherited
    public final StringPath creator = _super.creator;

    //inherited
    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final NumberPath<Integer> depth = createNumber("depth", Integer.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final NumberPath<Integer> lft = createNumber("lft", Integer.class);

    //inherited
    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    //inherited
    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    /**
     * The property name pId matches the entity field exactly; this name string is what the query
     * resolves against the entity.
     */
    public final NumberPath<Long> pId = createNumber("pId", Long.class);

    //inherited
    public final StringPath remark = _super.remark;

    public final NumberPath<Integer> rgt = createNumber("rgt", Integer.class);

    public final NumberPath<Long> rootId = createNumber("rootId", Long.class);

    //inherited
    public final NumberPath<Long> secBuId = _super.secBuId;

    //inherited
    public final NumberPath<Long> secOuId = _super.secOuId;

    //inherited
    public final NumberPath<Long> secUserId = _super.secUserId;

    public final NumberPath<Integer> sortNo = createNumber("sortNo", Integer.class);

    //inherited
    public final NumberPath<Long> tenantId = _super.tenantId;

    //inherited
    public final NumberPath<Long> tenantOrgId = _super.tenantOrgId;

    //inherited
    public final StringPath updater = _super.updater;

    public QBaseTreeModel(String variable) {
        super(BaseTreeModel.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Used when this type is nested in another path; it takes that path's type and metadata rather
     * than a fresh variable.
     */
    public QBaseTreeModel(Path<? extends BaseTreeModel> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseTreeModel(PathMetadata metadata) {
        super(BaseTreeModel.class, metadata);
    }

}
