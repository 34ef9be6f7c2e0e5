/*
 * Querydsl path type for the base request log entity, used to write type-checked predicates,
 * ordering and projections. Each public field is a typed path to one entity property, built under
 * this object's root. The string passed to each create call must equal the entity's field name, so
 * renaming a field in the entity needs the same change here. The constructors create another alias
 * or bind these paths to an existing path or metadata.
 */
package com.dradanex.boot.log.model.entity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QBaseRequestLogEntity is a Querydsl query type for BaseRequestLogEntity
 */
@SuppressWarnings("all")
public class QBaseRequestLogEntity extends EntityPathBase<BaseRequestLogEntity> {

    private static final long serialVersionUID = 956881391L;

    /**
     * Shared default alias with the variable baseRequestLogEntity; a query that uses the entity
     * twice, as in a self join, needs a second instance with another variable name.
     */
    public static final QBaseRequestLogEntity baseRequestLogEntity = new QBaseRequestLogEntity("baseRequestLogEntity");

    public final StringPath address = createString("address");

    public final StringPath appCode = createString("appCode");

    public final StringPath browser = createString("browser");

    public final StringPath clientId = createString("clientId");

    /**
     * Number paths carry the Java type of the entity field, Long here and Integer for resultCode,
     * so comparisons take values of that type.
     */
    public final NumberPath<Long> cost = createNumber("cost", Long.class);

    public final StringPath exception = createString("exception");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath method = createString("method");

    public final StringPath msg = createString("msg");

    public final StringPath operation = createString("operation");

    public final StringPath platformCode = createString("platformCode");

    public final StringPath queryParams = createString("queryParams");

    public final StringPath reqContentType = createString("reqContentType");

    public final StringPath reqIp = createString("reqIp");

    public final StringPath reqOuterIp = createString("reqOuterIp");

    /**
     * A plain string path even though the column is a large object, so string operations in
     * queries act on the whole stored body.
     */
    public final StringPath requestBodyTxt = createString("requestBodyTxt");

    public final DateTimePath<java.time.LocalDateTime> requestTime = createDateTime("requestTime", java.time.LocalDateTime.class);

    public final DateTimePath<java.time.LocalDateTime> responseTime = createDateTime("responseTime", java.time.LocalDateTime.class);

    public final NumberPath<Integer> resultCode = createNumber("resultCode", Integer.class);

    public final StringPath serverInstance = createString("serverInstance");

    public final StringPath serverInstanceIp = createString("serverInstanceIp");

    public final BooleanPath success = createBoolean("success");

    public final StringPath uri = createString("uri");

    public final StringPath userAgent = createString("userAgent");

    public final NumberPath<Long> userId = createNumber("userId", Long.class);

    public final StringPath username = createString("username");

    /**
     * Roots a new path at the given variable name, the way the static instance is built.
     */
    public QBaseRequestLogEntity(String variable) {
        super(BaseRequestLogEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes both the type and the metadata from an existing path, so every field path below is
     * built under that path.
     */
    public QBaseRequestLogEntity(Path<? extends BaseRequestLogEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Builds the paths under the given metadata, for example a property reached from another path.
     */
    public QBaseRequestLogEntity(PathMetadata metadata) {
        super(BaseRequestLogEntity.class, metadata);
    }

}
