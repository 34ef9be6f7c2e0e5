package com.dradanex.boot.auth.provider.common.param;

/**
 * 微信应用类型
 */
public enum WechatAppTypeEnum {
    /**
     * 小程序
     */
    APPLET,
    /**
     * 网页应用（公众号、网站应用）
     */
    WEB
}
