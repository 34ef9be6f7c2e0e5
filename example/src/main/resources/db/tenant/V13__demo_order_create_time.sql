-- 租户的订单表同系统schema的（示例的导出读取下单时间）
alter table demo_order add column if not exists create_time timestamp not null default now();
