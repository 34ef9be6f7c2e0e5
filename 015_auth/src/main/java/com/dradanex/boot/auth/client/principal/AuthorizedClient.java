package com.dradanex.boot.auth.client.principal;

import cn.hutool.core.util.ObjectUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.CollectionUtils;

/**
 * 被授权客户端信息
 */
public class AuthorizedClient implements Serializable {

    private static final long serialVersionUID = -2450603428618865616L;
    /**
     * 客户id
     */
    private String clientId;

    /**
     * 授权范围
     */
    private List<String> scopes;

    public static AuthorizedClient buildByJwt(Jwt jwt) {
        AuthorizedClient authorizedClient = new AuthorizedClient();

        List<String> audiences = jwt.getAudience();
        if (!CollectionUtils.isEmpty(audiences)) {
            authorizedClient.setClientId(audiences.get(0));
        }

        List<String> scopes = ObjectUtil.defaultIfNull(jwt.getClaimAsStringList("scope"), Collections.emptyList());
        authorizedClient.setScopes(scopes);

        return authorizedClient;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
    
    public String getClientId() {
        return clientId;
    }

    public List<String> getScopes() {
        return scopes;
    }

}
