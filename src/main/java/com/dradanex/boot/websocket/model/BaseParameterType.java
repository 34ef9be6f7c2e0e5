package com.dradanex.boot.websocket.model;

import java.io.Serializable;

/**
 * WebSocket消息参数的基类
 * <p>
 * 文本消息（JSON）转换为处理器的参数类型，其中的type为消息类型
 */
public class BaseParameterType implements Serializable {
    private static final long serialVersionUID = 3402457785230196405L;

    /**
     * 消息类型
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
