package com.dradanex.boot.auth.provider.provider.wecom.param;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 企业微信的access_token
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken extends BaseWecomResult {
    private static final long serialVersionUID = 1L;

    private String access_token;

    /**
     * 有效期（秒）
     */
    private int expires_in;
}
