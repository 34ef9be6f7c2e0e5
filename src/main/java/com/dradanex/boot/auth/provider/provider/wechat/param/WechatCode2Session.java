/*
 * Result of a code-to-session exchange: Jackson binds the snake_case session_key, unionid and
 * openid JSON fields, alongside whatever BaseWechatResult carries.
 */
package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WechatCode2Session extends BaseWechatResult {
    @JsonProperty("session_key")
    private String sessionKey;

    @JsonProperty("unionid")
    private String unionid;

    @JsonProperty("openid")
    private String openid;
}
