package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * 网页授权的access_token
 */
@Getter
@Setter
public class WechatAccessToken extends BaseWechatResult {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("expires_in")
    private Integer expiresIn;

    @JsonProperty("openid")
    private String openId;

    @JsonProperty("unionid")
    private String unionId;
}
