-- 接口访问日志、登录日志表（PostgreSQL），elitesland.log.repository.storage-type=database 时使用。
-- 框架不自动建表：在 elitesland.log.repository.database.url 指向的库中执行一次本脚本（或复制到应用的Flyway迁移脚本中）；
-- 脚本在jar中的位置为 classpath:db/sys_log.sql。列与 DatabaseStorage 的 insert 语句一致。
create table if not exists sys_access_log
(
    id                 bigint primary key,
    request_time       timestamp,
    response_time      timestamp,
    cost               bigint,
    platform_code      varchar(64),
    client_id          varchar(255),
    user_id            bigint,
    username           varchar(255),
    browser            varchar(255),
    user_agent         text,
    method             varchar(16),
    req_content_type   varchar(255),
    uri                varchar(2000),
    operation          varchar(255),
    req_ip             varchar(64),
    req_outer_ip       varchar(64),
    address            varchar(255),
    query_params       varchar(3000),
    request_body_txt   text,
    server_instance    varchar(255),
    server_instance_ip varchar(64),
    app_code           varchar(255),
    result_code        int,
    success            boolean,
    msg                text,
    exception          text,
    trace_id           varchar(128),
    thread_id          varchar(255),
    response_body_txt  text
);
create index if not exists idx_access_log_reqtime on sys_access_log (request_time);
create index if not exists idx_access_log_uri on sys_access_log (uri);
create index if not exists idx_access_log_trace on sys_access_log (trace_id);

create table if not exists sys_login_log
(
    id                 bigint primary key,
    request_time       timestamp,
    response_time      timestamp,
    cost               bigint,
    platform_code      varchar(64),
    client_id          varchar(255),
    user_id            bigint,
    username           varchar(255),
    browser            varchar(255),
    user_agent         text,
    method             varchar(16),
    req_content_type   varchar(255),
    uri                varchar(2000),
    operation          varchar(255),
    req_ip             varchar(64),
    req_outer_ip       varchar(64),
    address            varchar(255),
    query_params       varchar(3000),
    request_body_txt   text,
    server_instance    varchar(255),
    server_instance_ip varchar(64),
    app_code           varchar(255),
    result_code        int,
    success            boolean,
    msg                text,
    exception          text,
    login_method       varchar(64),
    login_type         varchar(64),
    terminal           varchar(64),
    user_detail        text
);
create index if not exists idx_login_log_reqtime on sys_login_log (request_time);
create index if not exists idx_login_log_userid on sys_login_log (user_id);
create index if not exists idx_login_log_user on sys_login_log (username);
create index if not exists idx_login_log_platform on sys_login_log (platform_code);
