-- ID生成器workerId分配表（PostgreSQL），elitesland.id.assigner-type=DATABASE时使用。
-- 框架不自动建表：在应用的库中执行一次本脚本（如 psql -d cloudt -f sys_id_generator.sql，
-- 或复制到应用的Flyway迁移脚本中）；脚本在jar中的位置为 classpath:db/sys_id_generator.sql。
-- 雪花算法：gen_type=SNOWFLAKE，data_center_id为0~31；uid-generator：gen_type=UID_GENERATOR，data_center_id=-1。
-- 唯一约束保证多个实例同时分配时不会得到同一workerId。
create table if not exists sys_id_generator
(
    id               varchar(64) primary key,
    gen_type         varchar(32) not null,
    data_center_name varchar(255),
    data_center_id   int         not null,
    worker_id        bigint      not null,
    instance_ip      varchar(64),
    create_time      timestamp,
    modify_time      timestamp,
    unique (gen_type, data_center_id, worker_id)
);
