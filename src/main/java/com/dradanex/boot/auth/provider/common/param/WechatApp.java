package com.dradanex.boot.auth.provider.common.param;

import java.io.Serializable;

/**
 * 微信应用信息
 */
public class WechatApp implements Serializable {
    private static final long serialVersionUID = 5528214376012839402L;

    /**
     * 应用ID
     */
    private String appid;
    /**
     * 应用密钥
     */
    private String secret;
    /**
     * 应用类型，为空时为小程序
     */
    private WechatAppTypeEnum appType;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public WechatAppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(WechatAppTypeEnum appType) {
        this.appType = appType;
    }
}
