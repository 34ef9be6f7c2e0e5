create table if not exists demo_order
(
    id          bigserial primary key,
    customer    varchar(64) not null,
    create_time timestamp   not null default now()
);
