package com.dradanex.boot.auth.provider.common.customizer;

import com.dradanex.boot.auth.provider.common.param.AlipayApp;

import javax.validation.constraints.NotBlank;

/**
 * Alipay 应用客户化提供者
 *
 */
public interface AlipayAppCustomizer {

    /**
     * 给appId 定制化应用信息
     * @param alipayApp AlipayApp 已经存在信息，为null不存在
     * @param appId appId
     * @return AlipayApp
     */
    AlipayApp customize(AlipayApp alipayApp, @NotBlank String appId);
}
