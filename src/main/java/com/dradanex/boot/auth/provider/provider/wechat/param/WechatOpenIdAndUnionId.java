package com.dradanex.boot.auth.provider.provider.wechat.param;

import java.io.Serializable;

/**
 * 微信用户的openid与unionid
 */
public class WechatOpenIdAndUnionId implements Serializable {
    private static final long serialVersionUID = 7250321840179643183L;

    private final String openid;
    private final String unionid;

    public WechatOpenIdAndUnionId(String openid, String unionid) {
        this.openid = openid;
        this.unionid = unionid;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }
}
