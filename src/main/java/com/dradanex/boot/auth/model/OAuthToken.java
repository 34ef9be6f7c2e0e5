package com.dradanex.boot.auth.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * OAuth2 token
 */
@Data
public class OAuthToken implements Serializable {
    private static final long serialVersionUID = 7012263386563380839L;

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("expires_in")
    private Long expiresIn;

    private String scope;

    @JsonProperty("id_token")
    private String idToken;
}
