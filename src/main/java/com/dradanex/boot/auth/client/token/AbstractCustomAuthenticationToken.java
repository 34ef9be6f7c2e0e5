package com.dradanex.boot.auth.client.token;

import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.cloudt.common.constant.Terminal;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 自定义登录方式的认证信息：由登录请求转换而来，认证通过后以同一类型返回
 *
 * @param <T> 具体的认证信息类型
 */
public abstract class AbstractCustomAuthenticationToken<T extends AbstractCustomAuthenticationToken<T>>
        extends AbstractAuthenticationToken {
    private static final long serialVersionUID = -2513645236812403257L;

    private Object principal;
    private Object credentials;
    /**
     * 登录终端
     */
    private Terminal terminal;
    /**
     * 身份类型
     */
    private String identity;

    /**
     * 未认证的认证信息
     */
    protected AbstractCustomAuthenticationToken(Object principal, Object credentials) {
        super(null);
        this.principal = principal;
        this.credentials = credentials;
        super.setAuthenticated(false);
    }

    /**
     * 已认证的认证信息
     */
    protected AbstractCustomAuthenticationToken(Object principal, Object credentials,
                                                Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        super.setAuthenticated(true);
    }

    /**
     * 登录类型
     *
     * @return 登录类型
     */
    public abstract LoginType loginType();

    /**
     * 由登录请求转换为认证信息
     *
     * @param request 请求
     * @return 认证信息
     */
    public abstract T convert(HttpServletRequest request);

    @Override
    public Object getPrincipal() {
        return principal;
    }

    public void setPrincipal(Object principal) {
        this.principal = principal;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    public void setCredentials(Object credentials) {
        this.credentials = credentials;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        this.credentials = null;
    }
}
