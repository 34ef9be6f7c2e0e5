package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * 接口调用凭证（access_token）
 */
@Getter
@Setter
public class WechatToken extends BaseWechatResult {

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * 有效期（秒）
     */
    @JsonProperty("expires_in")
    private Integer expiresIn;
}
