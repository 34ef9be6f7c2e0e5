/*
 * Querydsl query type for the data source entity, used to build type-safe predicates such as
 * `sysDatabaseSourceDO.tenantCode.eq(code)` that the repository can run. The entity's own columns
 * are created here as string paths. Audit and tenant columns are taken as references from the
 * `_super` base path, so both names point at the same path objects. The static instance gives a
 * ready alias, and the constructors build further aliases or wrap existing paths.
 */
package com.dradanex.boot.tenant.datasources;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSysDatabaseSourceDO is a Querydsl query type for SysDatabaseSourceDO
 */
public class QSysDatabaseSourceDO extends EntityPathBase<SysDatabaseSourceDO> {

    private static final long serialVersionUID = -1898714752L;

    /**
     * Shared default instance whose variable name becomes the query alias; a query joining this
     * table to itself needs a second instance with another variable name.
     */
    public static final QSysDatabaseSourceDO sysDatabaseSourceDO = new QSysDatabaseSourceDO("sysDatabaseSourceDO");

    /**
     * Built with `this` as parent so inherited paths sit under this entity. It must be declared
     * before the inherited fields, because field initializers run in order and those fields read
     * from it.
     */
    public final com.dradanex.boot.model.entity.QBaseModel _super = new com.dradanex.boot.model.entity.QBaseModel(this);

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

    /**
     * Querydsl resolves the path by this property name, so it must match the entity's field name
     * exactly.
     */
    public final StringPath dbsDriverClass = createString("dbsDriverClass");

    public final StringPath dbsName = createString("dbsName");

    public final StringPath dbsPassword = createString("dbsPassword");

    public final StringPath dbsUrl = createString("dbsUrl");

    public final StringPath dbsUsername = createString("dbsUsername");

    //inherited
    public final NumberPath<Integer> deleteFlag = _super.deleteFlag;

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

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

    public final StringPath serviceCode = createString("serviceCode");

    public final StringPath tenantCode = createString("tenantCode");

    //inherited
    public final NumberPath<Long> tenantId = _super.tenantId;

    //inherited
    public final NumberPath<Long> tenantOrgId = _super.tenantOrgId;

    //inherited
    public final StringPath updater = _super.updater;

    /**
     * Creates a root path whose alias is the given variable name.
     */
    public QSysDatabaseSourceDO(String variable) {
        super(SysDatabaseSourceDO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path, for example one returned by a join.
     */
    public QSysDatabaseSourceDO(Path<? extends SysDatabaseSourceDO> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when the metadata is already built, such as for a path nested under a parent.
     */
    public QSysDatabaseSourceDO(PathMetadata metadata) {
        super(SysDatabaseSourceDO.class, metadata);
    }

}
