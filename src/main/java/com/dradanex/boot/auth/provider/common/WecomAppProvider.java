package com.dradanex.boot.auth.provider.common;

import com.dradanex.boot.auth.provider.common.param.WecomApp;

import javax.validation.constraints.NotBlank;

/**
 * 企业微信应用或平台提供者
 *
 */
public interface WecomAppProvider {

    /**
     * 获取企业微信通讯录
     * @param corpid 企业编码
     * @return
     */
    WecomApp getContact(@NotBlank String corpid);

    /**
     * 获取企业微信应用
     * @param corpid 企业编码
     * @param agentId 应用ID
     * @return
     */
    WecomApp getApp(@NotBlank String corpid, @NotBlank String agentId);
}
