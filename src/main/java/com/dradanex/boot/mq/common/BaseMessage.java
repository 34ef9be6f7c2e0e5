/*
 * Abstract serializable root for custom messages; each subclass must supply its own business key
 * string.
 */
package com.dradanex.boot.mq.common;

import java.io.Serializable;

/**
 * 基础消息，所有自定义消息应继承本类并填写业务键用于去重
 *
 */
public abstract class BaseMessage implements Serializable {

    /**
     * Keeps this class's serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 5384572789534201480L;

    /**
     * 获取业务键
     *
     * 用于给定租户下业务全局唯一，可用于去重等
     *
     * @return 业务键
     */
    public abstract String getBusinessKey();

}
