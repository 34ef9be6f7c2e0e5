create table demo_order
(
    id       bigserial primary key,
    customer varchar(64) not null
);
