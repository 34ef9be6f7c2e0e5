/*
 * Turns a JWT into a serializable record of the calling client. The first audience becomes the
 * client id, the "scope" claim becomes the scope list, and the comma-separated "yst_au_tt" claim
 * is split into tenant codes. The setters are private, so fields are filled only inside the class.
 */
package com.dradanex.boot.auth;

import cn.hutool.core.util.ObjectUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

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

    /**
     * 授权的租户编码
     */
    private List<String> tenantCodes;

    public static AuthorizedClient buildByJwt(Jwt jwt) {
        AuthorizedClient authorizedClient = new AuthorizedClient();

        List<String> audiences = jwt.getAudience();
        if (!CollectionUtils.isEmpty(audiences)) {
            // Only the first audience is kept. With no audience, the client id stays null.
            authorizedClient.setClientId(audiences.get(0));
        }

        // A missing scope claim becomes an empty list, so built instances never return null from
        // getScopes.
        List<String> scopes = ObjectUtil.defaultIfNull(jwt.getClaimAsStringList("scope"), Collections.emptyList());
        authorizedClient.setScopes(scopes);

        String tenantCodes = jwt.getClaimAsString("yst_au_tt");
        // For example, "t1,t2" gives an unmodifiable [t1, t2] with parts left untrimmed. A blank
        // or absent claim gives an empty list.
        authorizedClient.tenantCodes = StringUtils.hasText(tenantCodes)
                ? List.of(tenantCodes.split(",")) : Collections.emptyList();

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

    public List<String> getTenantCodes() {
        return tenantCodes;
    }

}
