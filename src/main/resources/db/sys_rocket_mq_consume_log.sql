-- 架构补偿机制（RocketMQ消费记录、消费失败记录）的表（PostgreSQL）。
-- 框架不自动建表：复制到应用的Flyway迁移脚本中（租户按schema隔离时，系统与租户的脚本中都需要），
-- 脚本在jar中的位置为 classpath:db/sys_rocket_mq_consume_log.sql。
create table if not exists sys_rocket_mq_consume_log
(
    id                 bigint primary key,
    line_num           bigint,
    queue_id           int,
    message_id         varchar(255),
    message_uuid       varchar(255),
    reconsume_times    int,
    consumer_key       varchar(255),
    consumer_group     varchar(255),
    consumer_topic     varchar(255),
    is_success         int,
    fail_detail        varchar(4000),
    tenant_id          bigint,
    belong_org_id      bigint,
    tenant_org_id      bigint,
    remark             varchar(255),
    create_user_id     bigint,
    creator            varchar(255),
    create_time        timestamp,
    modify_user_id     bigint,
    updater            varchar(255),
    modify_time        timestamp,
    delete_flag        int default 0,
    audit_data_version int,
    sec_bu_id          bigint,
    sec_user_id        bigint,
    sec_ou_id          bigint
);

create table if not exists sys_rocket_mq_consume_fail_log
(
    id                 bigint primary key,
    type_id            int,
    already_deal       varchar(32),
    consumer_key       varchar(255) unique,
    consumer_boby      bytea,
    consumer_group     varchar(255),
    consumer_topic     varchar(255),
    consumer_tag       varchar(255),
    message_uuid       varchar(255),
    tenant_id          bigint,
    belong_org_id      bigint,
    tenant_org_id      bigint,
    remark             varchar(255),
    create_user_id     bigint,
    creator            varchar(255),
    create_time        timestamp,
    modify_user_id     bigint,
    updater            varchar(255),
    modify_time        timestamp,
    delete_flag        int default 0,
    audit_data_version int,
    sec_bu_id          bigint,
    sec_user_id        bigint,
    sec_ou_id          bigint
);
