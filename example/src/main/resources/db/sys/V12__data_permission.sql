-- 数据权限及MyBatis-Plus的示例表
create table if not exists dp_document
(
    id       bigint primary key,
    title    varchar(64),
    region   varchar(16),
    level    integer,
    owner_id bigint,
    secret   varchar(64)
);

create table if not exists dp_note
(
    id             bigint primary key,
    title          varchar(64),
    region         varchar(16),
    owner_id       bigint,
    attrs          text,
    labels         jsonb,
    tenant_id      bigint,
    create_user_id bigint,
    creator        varchar(64),
    create_time    timestamp,
    modify_user_id bigint,
    updater        varchar(64),
    modify_time    timestamp,
    delete_flag    integer default 0
);
