package com.dradanex.boot.auth.provider.common.customizer;

import com.dradanex.boot.auth.provider.common.param.WecomApp;

import javax.validation.constraints.NotBlank;

/**
 * 企业微信 应用客户化提供者
 *
 */
public interface WecomAppCustomizer {

    /**
     * 给CorpId 与 AgentId 定制化应用信息
     * @param wecomApp WecomApp 已经存在信息，为null不存在
     * @param corpId 企业编码
     * @param agentId 应用编码，为空值或null 为通讯录
     * @return WecomApp
     */
    WecomApp customize(WecomApp wecomApp, @NotBlank String corpId, String agentId);
}
