/*
 * Gives Querydsl a typed path model of the consume-failure log entity, so queries name its columns
 * as fields instead of strings. The columns declared on the entity itself are created here by
 * name. The audit, tenant and id paths are borrowed from an embedded QBaseModel, so both sets hang
 * off the same root. The static instance is the default root. Each constructor builds a root from
 * a variable name, an existing path or ready metadata.
 */
package com.dradanex.boot.mq.compensate.model.entity;

import com.dradanex.boot.model.entity.QBaseModel;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ArrayPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QSysRocketMqConsumeFailLogDO is a Querydsl query type for SysRocketMqConsumeFailLogDO
 */
public class QSysRocketMqConsumeFailLogDO extends EntityPathBase<SysRocketMqConsumeFailLogDO> {

    private static final long serialVersionUID = 1293492407L;

    /**
     * Default root, aliased by the entity name. A query that joins this table to itself needs a
     * second instance built with a different variable name.
     */
    public static final QSysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO = new QSysRocketMqConsumeFailLogDO("sysRocketMqConsumeFailLogDO");

    /**
     * Built with this object as parent, so the inherited paths below resolve under this root. It
     * must be declared before them because field initialisers run in textual order, and those
     * fields read from it.
     */
    public final QBaseModel _super = new QBaseModel(this);

    public final StringPath alreadyDeal = createString("alreadyDeal");

    //inherited
    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    //inherited
    public final NumberPath<Long> belongOrgId = _super.belongOrgId;

    /**
     * The column holds a byte array, so it is modelled as an array path of Byte elements and
     * cannot take string predicates.
     */
    public final ArrayPath<byte[], Byte> consumerBoby = createArray("consumerBoby", byte[].class);

    public final StringPath consumerGroup = createString("consumerGroup");

    public final StringPath consumerKey = createString("consumerKey");

    public final StringPath consumerTag = createString("consumerTag");

    public final StringPath consumerTopic = createString("consumerTopic");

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

    public final StringPath messageUuid = createString("messageUuid");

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

    /**
     * Integer path; compare it against the numeric failure-type codes listed on the entity field.
     */
    public final NumberPath<Integer> typeId = createNumber("typeId", Integer.class);

    //inherited
    public final StringPath updater = _super.updater;

    /**
     * Wraps the variable name in root metadata, the same route the static default instance takes.
     */
    public QSysRocketMqConsumeFailLogDO(String variable) {
        super(SysRocketMqConsumeFailLogDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes type and metadata from the given path, so an aliased or subtype path can be queried
     * through these fields.
     */
    public QSysRocketMqConsumeFailLogDO(Path<? extends SysRocketMqConsumeFailLogDO> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSysRocketMqConsumeFailLogDO(PathMetadata metadata) {
        super(SysRocketMqConsumeFailLogDO.class, metadata);
    }

}
