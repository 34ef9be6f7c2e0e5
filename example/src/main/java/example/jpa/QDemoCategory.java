package example.jpa;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QDemoCategory is a Querydsl query type for DemoCategory
 */
public class QDemoCategory extends EntityPathBase<DemoCategory> {

    private static final long serialVersionUID = 1127362481L;

    public static final QDemoCategory demoCategory = new QDemoCategory("demoCategory");

    public final com.dradanex.boot.model.entity.QBaseTreeModel _super = new com.dradanex.boot.model.entity.QBaseTreeModel(this);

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

    //inherited
    public final NumberPath<Integer> depth = _super.depth;

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final NumberPath<Integer> lft = _super.lft;

    //inherited
    public final DateTimePath<java.time.LocalDateTime> modifyTime = _super.modifyTime;

    //inherited
    public final NumberPath<Long> modifyUserId = _super.modifyUserId;

    public final StringPath name = createString("name");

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

    public QDemoCategory(String variable) {
        super(DemoCategory.class, PathMetadataFactory.forVariable(variable));
    }

    public QDemoCategory(Path<? extends DemoCategory> path) {
        super(path.getType(), path.getMetadata());
    }

    public QDemoCategory(PathMetadata metadata) {
        super(DemoCategory.class, metadata);
    }

}
