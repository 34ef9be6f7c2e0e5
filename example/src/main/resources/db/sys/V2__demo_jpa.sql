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

-- 租户数据源（040）：SysDatabaseSourceDO的字段及StartupRunner读取的dbs_db_name、dbs_db_port、dbs_netaddress
create table if not exists sys_database_source
(
    id                 bigint primary key,
    dbs_name           varchar(64)  not null,
    dbs_driver_class   varchar(128) not null,
    dbs_url            varchar(255) not null,
    dbs_db_name        varchar(64),
    dbs_db_port        varchar(8),
    dbs_netaddress     varchar(64),
    dbs_username       varchar(64)  not null,
    dbs_password       varchar(64)  not null,
    service_code       varchar(64)  not null,
    tenant_code        varchar(64)  not null,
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
