-- JPA示例实体（BaseModel的公共字段）
create table if not exists demo_item
(
    id                 bigint primary key,
    name               varchar(64),
    category           varchar(64),
    attrs              jsonb,
    partition_month    varchar(8),
    tenant_id          bigint,
    belong_org_id      bigint,
    tenant_org_id      bigint,
    remark             varchar(255),
    create_user_id     bigint,
    creator            varchar(64),
    create_time        timestamp,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        timestamp,
    delete_flag        integer default 0,
    audit_data_version integer,
    sec_bu_id          bigint,
    sec_user_id        bigint,
    sec_ou_id          bigint
);

-- 树形示例实体（BaseTreeModel）
create table if not exists demo_category
(
    id                 bigint primary key,
    name               varchar(64),
    p_id               bigint,
    root_id            bigint,
    lft                integer,
    rgt                integer,
    depth              integer,
    sort_no            integer,
    tenant_id          bigint,
    belong_org_id      bigint,
    tenant_org_id      bigint,
    remark             varchar(255),
    create_user_id     bigint,
    creator            varchar(64),
    create_time        timestamp,
    modify_user_id     bigint,
    updater            varchar(64),
    modify_time        timestamp,
    delete_flag        integer default 0,
    audit_data_version integer,
    sec_bu_id          bigint,
    sec_user_id        bigint,
    sec_ou_id          bigint
);
