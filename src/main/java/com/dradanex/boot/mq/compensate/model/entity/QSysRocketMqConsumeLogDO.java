/*
 * Gives Querydsl a typed path model of the consume-log entity, so queries reference its columns
 * through fields rather than string names. Columns declared on the entity, such as group, topic,
 * key, message ids, queue id, retry count, success flag and failure detail, are created here by
 * name. The audit, tenant and id columns are taken from an embedded QBaseModel sharing this root.
 * A static instance acts as the default root, and the three constructors cover a variable name, an
 * existing path or given metadata.
 */
package com.dradanex.boot.mq.compensate.model.entity;

import com.dradanex.boot.model.entity.QBaseModel;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QSysRocketMqConsumeLogDO is a Querydsl query type for SysRocketMqConsumeLogDO
 */
public class QSysRocketMqConsumeLogDO extends EntityPathBase<SysRocketMqConsumeLogDO> {

    private static final long serialVersionUID = 1206208565L;

    /**
     * Default root, aliased by the entity name. A query that joins this table to itself needs a
     * second instance with another variable name.
     */
    public static final QSysRocketMqConsumeLogDO sysRocketMqConsumeLogDO = new QSysRocketMqConsumeLogDO("sysRocketMqConsumeLogDO");

    /**
     * Parented to this object, so the inherited paths resolve under this root. It precedes those
     * fields because initialisers run top to bottom and they read from it.
     */
    public final QBaseModel _super = new QBaseModel(this);

    //inherited
    public final NumberPath<Integer> auditDataVersion = _super.auditDataVersion;

    //inherited
    public final NumberPath<Long> belongOrgId = _super.belongOrgId;

    public final StringPath consumerGroup = createString("consumerGroup");

    public final StringPath consumerKey = createString("consumerKey");

    public final StringPath consumerTopic = createString("consumerTopic");

    //inherited
    public final DateTimePath<LocalDateTime> createTime = _super.createTime;

    //inherited
    public final NumberPath<Long> createUserId = _super.createUserId;

    //inherited
    public final StringPath creator = _super.creator;

    //inherited
    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    public final StringPath failDetail = createString("failDetail");

    //inherited
    public final NumberPath<Long> id = _super.id;

    /**
     * Boolean path, so predicates use isTrue or isFalse rather than string or numeric comparisons.
     */
    public final BooleanPath isSuccess = createBoolean("isSuccess");

    /**
     * Long-valued path, unlike the Integer paths for queue id and retry count, so literals
     * compared with it must be Long.
     */
    public final NumberPath<Long> lineNum = createNumber("lineNum", Long.class);

    public final StringPath messageId = createString("messageId");

    public final StringPath messageUuid = createString("messageUuid");

    //inherited
    public final DateTimePath<LocalDateTime> modifyTime = _super.modifyTime;

    //inherited
    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final NumberPath<Integer> queueId = createNumber("queueId", Integer.class);

    /**
     * Integer path; numeric comparisons such as goe or gt filter records by how many times a
     * message was redelivered.
     */
    public final NumberPath<Integer> reconsumeTimes = createNumber("reconsumeTimes", Integer.class);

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

    public QSysRocketMqConsumeLogDO(String variable) {
        super(SysRocketMqConsumeLogDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type and metadata of the given path, letting an aliased root be queried through
     * these fields.
     */
    public QSysRocketMqConsumeLogDO(Path<? extends SysRocketMqConsumeLogDO> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Uses the entity class with caller-supplied metadata, for example to place this model under a
     * parent path.
     */
    public QSysRocketMqConsumeLogDO(PathMetadata metadata) {
        super(SysRocketMqConsumeLogDO.class, metadata);
    }

}
