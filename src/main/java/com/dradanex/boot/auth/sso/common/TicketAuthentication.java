package com.dradanex.boot.auth.sso.common;

import com.dradanex.boot.auth.sso.model.UserInfoDTO;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 单点登录票据认证信息
 */
public class TicketAuthentication extends AbstractAuthenticationToken {
    private static final long serialVersionUID = -1394512302917441237L;

    /**
     * 票据
     */
    private final String ticket;

    /**
     * 票据对应的用户信息
     */
    private final UserInfoDTO userInfoDTO;

    private Object principal;

    /**
     * 认证后生成的token
     */
    private Serializable token;

    /**
     * 未认证
     */
    public TicketAuthentication(String ticket, UserInfoDTO userInfoDTO) {
        super(Collections.emptyList());
        this.ticket = ticket;
        this.userInfoDTO = userInfoDTO;
    }

    /**
     * 已认证
     */
    public TicketAuthentication(String ticket, UserInfoDTO userInfoDTO, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.ticket = ticket;
        this.userInfoDTO = userInfoDTO;
        super.setAuthenticated(true);
    }

    public String getTicket() {
        return ticket;
    }

    public UserInfoDTO getUserInfoDTO() {
        return userInfoDTO;
    }

    @Override
    public Object getCredentials() {
        return ticket;
    }

    @Override
    public Object getPrincipal() {
        return principal != null ? principal : userInfoDTO;
    }

    public void setPrincipal(Object principal) {
        this.principal = principal;
    }

    public Serializable getToken() {
        return token;
    }

    public void setToken(Serializable token) {
        this.token = token;
    }
}
