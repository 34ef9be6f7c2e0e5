package com.dradanex.boot.auth;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Bearer token认证信息
 * <p>
 * 未认证时仅含token；认证后principal为用户信息（用户token）或为空（客户端token）
 */
public class BearerTokenAuthenticationToken extends AbstractAuthenticationToken {
    private static final long serialVersionUID = -3361283452717960826L;

    private final String token;

    private Object principal;

    /**
     * 被授权的客户端
     */
    private AuthorizedClient authorizedClient;

    /**
     * 未认证的token
     *
     * @param token token
     */
    public BearerTokenAuthenticationToken(String token) {
        super(Collections.emptyList());
        this.token = token;
    }

    /**
     * 已认证的token
     *
     * @param token       token
     * @param authorities 权限
     */
    public BearerTokenAuthenticationToken(String token, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.token = token;
        super.setAuthenticated(true);
    }

    public String getToken() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    public void setPrincipal(Object principal) {
        this.principal = principal;
    }

    /**
     * 用户token时为用户的角色
     */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        if (principal instanceof UserDetails) {
            return Collections.unmodifiableCollection(((UserDetails) principal).getAuthorities());
        }
        return super.getAuthorities();
    }

    public AuthorizedClient getAuthorizedClient() {
        return authorizedClient;
    }

    public void setAuthorizedClient(AuthorizedClient authorizedClient) {
        this.authorizedClient = authorizedClient;
    }
}
