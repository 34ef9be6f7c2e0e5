package com.dradanex.boot.websocket.handler;

@FunctionalInterface
public interface WebSocketMsgPublishable {

    /**
     * 发布消息
     * @param channel 频道，用于消息路由
     * @param msgContent 消息内容
     */
    void publish(String channel, String... msgContent);

}
