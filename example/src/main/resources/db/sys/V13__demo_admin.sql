-- 系统管理员（actuator端点只允许用户admin），密码admin-pwd0
insert into demo_user(username, password, email, role_codes)
values ('admin', '{bcrypt}$2a$10$ZeYpTOesAjcGlMU3f92pRukiHUv7vxCqbqOiuUVrLUgtwAFdzbAW2', 'admin@example.com', 'SYSTEM_ADMIN')
on conflict (username) do nothing;
