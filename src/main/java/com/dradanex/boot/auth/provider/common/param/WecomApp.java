/*
 * Holds one WeCom application or contacts entry: the corp ID, its secret and the agent ID. All
 * three are plain strings with no checks.
 */
package com.dradanex.boot.auth.provider.common.param;

import java.io.Serializable;

/**
 * 企业微信 应用与通讯录
 *
 */
public class WecomApp implements Serializable {
    /**
     * The serial version is fixed so that the serialized form stays compatible.
     */
    private static final long serialVersionUID = -2201369298862791766L;

    private String corpid;     // 企业微信的corpId
    private String corpsecret;     // 应用的调用凭证密钥
    /**
     * Null or empty for a contacts entry, following the agentId rule of WecomAppCustomizer.
     */
    private String agentid;        // 应用agentid

    public String getCorpid() {
        return corpid;
    }

    public String getCorpsecret() {
        return corpsecret;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setCorpid(final String corpid) {
        this.corpid = corpid;
    }

    public void setCorpsecret(final String corpsecret) {
        this.corpsecret = corpsecret;
    }

    public void setAgentid(final String agentid) {
        this.agentid = agentid;
    }
}
