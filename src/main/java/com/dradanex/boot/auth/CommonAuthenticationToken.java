package com.dradanex.boot.auth;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * 通用认证信息：原始认证信息及对应的用户详细信息
 */
public class CommonAuthenticationToken extends AbstractAuthenticationToken {
    private static final long serialVersionUID = 3316406401590232563L;

    /**
     * 原始认证信息
     */
    private final Authentication original;

    /**
     * 用户详细信息
     */
    private final GeneralUserDetails userDetails;

    /**
     * 被授权的客户端
     */
    private AuthorizedClient authorizedClient;

    public CommonAuthenticationToken(Authentication original, GeneralUserDetails userDetails,
                                     Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.original = original;
        this.userDetails = userDetails;
        super.setAuthenticated(original == null || original.isAuthenticated());
    }

    public Authentication getOriginal() {
        return original;
    }

    public GeneralUserDetails getUserDetails() {
        return userDetails;
    }

    @Override
    public Object getCredentials() {
        return original == null ? null : original.getCredentials();
    }

    @Override
    public Object getPrincipal() {
        return userDetails != null ? userDetails : (original == null ? null : original.getPrincipal());
    }

    public AuthorizedClient getAuthorizedClient() {
        return authorizedClient;
    }

    public void setAuthorizedClient(AuthorizedClient authorizedClient) {
        this.authorizedClient = authorizedClient;
    }
}
