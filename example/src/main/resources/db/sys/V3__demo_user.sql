-- 示例应用的用户（认证服务以UserDetailManager加载）
create table if not exists demo_user
(
    id         bigserial primary key,
    username   varchar(64)  not null unique,
    password   varchar(128),
    mobile     varchar(32) unique,
    email      varchar(128) unique,
    tenant_id  bigint,
    role_codes varchar(256),
    enabled    boolean      not null default true,
    -- 同步至统一身份认证中心后的用户ID
    cas_user_id bigint
);

-- 第三方应用（微信、支付宝）的openid与用户的绑定
create table if not exists demo_user_open_id
(
    app_id  varchar(64) not null,
    open_id varchar(64) not null,
    user_id bigint      not null,
    primary key (app_id, open_id)
);

insert into demo_user(username, password, mobile, email, tenant_id, role_codes)
values ('alice', '{bcrypt}$2a$10$/Yq2z8x8MWSWz07MAlCxnuowdUviNfhKoRrL6sQcu.YxeKzChsU5W', '13900000001', 'alice@example.com', 1001, 'ORDER_ADMIN'),
       ('bob', '{bcrypt}$2a$10$6yiryzHbrmD6f6/xZJ9f/OUVJvDkAmTZbwBOZPxzgnQ2nmytRFHq.', '13900000002', 'bob@example.com', 1002, null),
       ('carol', '{bcrypt}$2a$10$NosCw2lWRPOzEqMpxrJF2u8gKUm48Cxt0oBuVHudLGjtUzU1Yqljy', '13900000003', 'carol@example.com', null, null)
on conflict (username) do nothing;

-- alice绑定了示例的微信小程序与支付宝小程序
insert into demo_user_open_id(app_id, open_id, user_id)
values ('wx-demo-app', 'o-alice', 1),
       ('2021000000000001', 'a-alice', 1)
on conflict do nothing;
