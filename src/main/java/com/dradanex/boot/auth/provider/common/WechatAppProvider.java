package com.dradanex.boot.auth.provider.common;

import com.dradanex.boot.auth.provider.common.param.WechatApp;

import javax.validation.constraints.NotBlank;

/**
 * 微信应用或平台提供者
 *
 */
public interface WechatAppProvider {

    /**
     * 获取微信应用信息
     * @param appId 微信应用ID
     * @return
     */
    WechatApp getApp(@NotBlank String appId);

}
