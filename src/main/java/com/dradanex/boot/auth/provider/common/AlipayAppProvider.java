package com.dradanex.boot.auth.provider.common;

import com.dradanex.boot.auth.provider.common.param.AlipayApp;

import javax.validation.constraints.NotBlank;

/**
 * 支付宝应用或平台提供者
 *
 */
public interface AlipayAppProvider {

    /**
     * 获取支付宝应用信息
     * @param appId 支付宝应用ID
     * @return
     */
    AlipayApp getApp(@NotBlank String appId);

}
