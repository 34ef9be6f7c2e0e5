package com.dradanex.boot.websocket.model;

import java.io.Serializable;

/**
 * WebSocket二进制消息的参数
 */
public class BinaryParameter implements Serializable {
    private static final long serialVersionUID = -2781006318935626047L;

    /**
     * 消息内容
     */
    private final byte[] payload;

    public BinaryParameter(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
