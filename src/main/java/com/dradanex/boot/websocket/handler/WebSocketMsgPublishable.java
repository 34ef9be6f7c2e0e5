package com.dradanex.boot.websocket.handler;

public interface WebSocketMsgPublishable {

    /**
     * @param msg    消息
     * @param unames 用户名
     */
    void publish(String msg, String... unames);

    /**
     * @param msg    消息
     * @param unames 用户名
     */
    void publish(byte[] msg, String... unames);
}
