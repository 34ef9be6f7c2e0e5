package com.dradanex.boot.auth.client.config.support;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface AuthenticationCallable {

    /**
     * 成功登录后执行
     *
     * @param request        请求
     * @param response       响应
     * @param accessToken    token
     * @param authentication 认证信息
     */
    default void onLogin(HttpServletRequest request,
                         HttpServletResponse response,
                         @NotBlank String accessToken,
                         @NotNull Authentication authentication)
            throws IOException, ServletException {
    }

    /**
     * 登录失败后执行
     *
     * @param request        请求
     * @param response       响应
     * @param authentication 认证信息
     * @param e              认证异常
     */
    default void onLoginFailure(HttpServletRequest request,
                                HttpServletResponse response,
                                @Nullable Authentication authentication, @NotNull AuthenticationException e) {
    }

    /**
     * 退出执行
     *
     * @param request     请求
     * @param response    响应
     * @param accessToken token
     * @param principal   认证信息
     */
    default void onLogout(HttpServletRequest request,
                          HttpServletResponse response,
                          @Nullable String accessToken,
                          @Nullable Object principal) {
    }
}
