package com.dradanex.boot.auth.provider.common.customizer;

import com.dradanex.boot.auth.provider.common.param.WechatApp;

import javax.validation.constraints.NotBlank;

/**
 * 微信 应用客户化提供者
 *
 */
public interface WechatAppCustomizer {

    /**
     * 给appId 定制化应用信息
     * @param wechatApp WechatApp 已经存在信息，为null不存在
     * @param appId appId
     * @return WechatApp
     */
    WechatApp customize(WechatApp wechatApp, @NotBlank String appId);

}
