package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.provider.controller.LoginSupportController;
import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;

import org.springframework.context.annotation.Bean;

/**
 * 登录支撑接口：图形验证码、消息验证码
 */
public class LoginSupportConfig {

    @Bean
    LoginSupportController captchaSupportController(LoginSupportProvider loginSupportProvider) {
        return new LoginSupportController(loginSupportProvider);
    }
}
