package com.dradanex.boot.auth.client.config.security.handler;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * 认证回调的委托：依次调用容器中所有的{@link AuthenticationCallable}（按顺序）
 */
public class DelegateAuthenticationCallable implements AuthenticationCallable {
    private static final Logger log = LogManager.getLogger(DelegateAuthenticationCallable.class);

    private static final DelegateAuthenticationCallable INSTANCE = new DelegateAuthenticationCallable();

    private DelegateAuthenticationCallable() {
    }

    public static DelegateAuthenticationCallable getInstance() {
        return INSTANCE;
    }

    @Override
    public void onLogin(HttpServletRequest request, HttpServletResponse response, String accessToken,
                        Authentication authentication) throws IOException, ServletException {
        for (AuthenticationCallable callable : callables()) {
            callable.onLogin(request, response, accessToken, authentication);
        }
    }

    @Override
    public void onLoginFailure(HttpServletRequest request, HttpServletResponse response,
                               @Nullable Authentication authentication, AuthenticationException e) {
        for (AuthenticationCallable callable : callables()) {
            try {
                callable.onLoginFailure(request, response, authentication, e);
            } catch (Exception ex) {
                log.error("登录失败的回调异常：", ex);
            }
        }
    }

    @Override
    public void onLogout(HttpServletRequest request, HttpServletResponse response,
                         @Nullable String accessToken, @Nullable Object principal) {
        for (AuthenticationCallable callable : callables()) {
            try {
                callable.onLogout(request, response, accessToken, principal);
            } catch (Exception ex) {
                log.error("注销的回调异常：", ex);
            }
        }
    }

    private List<AuthenticationCallable> callables() {
        return SpringContextHolder.getObjectProvider(AuthenticationCallable.class).orderedStream()
                .filter(t -> t != this)
                .collect(Collectors.toList());
    }
}
