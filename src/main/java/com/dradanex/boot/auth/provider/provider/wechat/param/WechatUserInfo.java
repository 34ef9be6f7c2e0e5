package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * 网页授权的用户信息
 */
@Getter
@Setter
public class WechatUserInfo extends BaseWechatResult {

    @JsonProperty("openid")
    private String openid;

    @JsonProperty("unionid")
    private String unionid;

    @JsonProperty("nickname")
    private String nickname;
}
