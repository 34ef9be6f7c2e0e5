/*
 * Querydsl query type for the deprecated BaseModel entity. Every property path is copied from an
 * embedded boot QBaseModel whose parent is this path, so expressions built from either class are
 * rooted at this query variable.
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
 * QBaseModel is a Querydsl query type for BaseModel
 *
 * 废弃，请使用：{@link com.dradanex.boot.model.entity.QBaseModel}替代
 */
public class QBaseModel extends EntityPathBase<BaseModel> {

    private static final long serialVersionUID = -1615833707L;

    /**
     * Default instance with the query variable baseModel; create another instance with a different
     * name to alias the same entity twice in one query.
     */
    public static final QBaseModel baseModel = new QBaseModel("baseModel");

    /**
     * Declared before the copied paths because field initializers run in textual order and the
     * paths below read from this object; the superclass constructor has already set this path's
     * metadata by the time it runs.
     */
    public final com.dradanex.boot.model.entity.QBaseModel _super = new com.dradanex.boot.model.entity.QBaseModel(this);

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
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final DateTimePath<LocalDateTime> modifyTime = _super.modifyTime;

    //inherited
    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    //inherited
    public final StringPath remark = _super.remark;

    //inherited
    public final NumberPath<Long> secBuId = _super.secBuId;

    //inherited
    public final NumberPath<Long> secOuId = _super.secOuId;

    //inherited
    public final NumberPath<Long> secUserId = _super.secUserId;

    //inherited
    public final NumberPath<Long> tenantId = _super.tenantId;

    //inherited
    public final NumberPath<Long> tenantOrgId = _super.tenantOrgId;

    //inherited
    public final StringPath updater = _super.updater;

    /**
     * Root path for a query variable with the given name.
     */
    public QBaseModel(String variable) {
        super(BaseModel.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes its type from the given path, so a path to a BaseModel subclass keeps that subclass
     * type.
     */
    public QBaseModel(Path<? extends BaseModel> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when this type is nested under another path whose metadata names the parent.
     */
    public QBaseModel(PathMetadata metadata) {
        super(BaseModel.class, metadata);
    }

}
