/*
 * Querydsl query type for the deprecated BaseTreeModel entity. Each audit and tree path (lft, rgt,
 * depth, pId, sortNo, rootId) is copied from an embedded boot QBaseTreeModel built with this path
 * as its parent. As a result, expressions taken from this class and from the boot class resolve
 * against the same query variable.
 */
package com.dradanex.cloudt.common.base;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QBaseTreeModel is a Querydsl query type for BaseTreeModel
 *
 * 废弃，请使用：{@link com.dradanex.boot.model.entity.QBaseTreeModel}替代
 */
public class QBaseTreeModel extends EntityPathBase<BaseTreeModel> {

    /**
     * Explicit serialization id for this path type; changing it breaks reading earlier serialized
     * instances.
     */
    private static final long serialVersionUID = 1989766807L;

    /**
     * Default instance with the query variable baseTreeModel; a second instance with another name
     * is needed to self-join the tree, for example parent against child.
     */
    public static final QBaseTreeModel baseTreeModel = new QBaseTreeModel("baseTreeModel");

    /**
     * Must stay above the copied paths because field initializers run in textual order and those
     * fields read from this object; the superclass constructor has already set this path's
     * metadata when it is built.
     */
    public final com.dradanex.boot.model.entity.QBaseTreeModel _super = new com.dradanex.boot.model.entity.QBaseTreeModel(this);

    //inherited
    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    //inherited
    public final NumberPath<Long> belongOrgId = _super.belongOrgId;

    //inherited
    public final DateTimePath<LocalDateTime> createTime = _super.createTime;

    //inherited
    public final NumberPath<Long> createUserId = _super.createUserId;

    //inherited
    public final StringPath creator = _super.creator;

    //inherited
    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    //inherited
    public final NumberPath<Integer> depth = _super.depth;

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final NumberPath<Integer> lft = _super.lft;

    //inherited
    public final DateTimePath<LocalDateTime> modifyTime = _super.modifyTime;

    //inherited
    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    //inherited
    public final NumberPath<Long> pId = _super.pId;

    //inherited
    public final StringPath remark = _super.remark;

    //inherited
    public final NumberPath<Integer> rgt = _super.rgt;

    //inherited
    public final NumberPath<Long> rootId = _super.rootId;

    //inherited
    public final NumberPath<Long> secBuId = _super.secBuId;

    //inherited
    public final NumberPath<Long> secOuId = _super.secOuId;

    //inherited
    public final NumberPath<Long> secUserId = _super.secUserId;

    //inherited
    public final NumberPath<Integer> sortNo = _super.sortNo;

    //inherited
    public final NumberPath<Long> tenantId = _super.tenantId;

    //inherited
    public final NumberPath<Long> tenantOrgId = _super.tenantOrgId;

    //inherited
    public final StringPath updater = _super.updater;

    /**
     * Root path for a query variable with the given name.
     */
    public QBaseTreeModel(String variable) {
        super(BaseTreeModel.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type from the given path, so a path to a BaseTreeModel subclass keeps that
     * subclass type.
     */
    public QBaseTreeModel(Path<? extends BaseTreeModel> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when this type appears as a property under another path whose metadata names the
     * parent.
     */
    public QBaseTreeModel(PathMetadata metadata) {
        super(BaseTreeModel.class, metadata);
    }

}
