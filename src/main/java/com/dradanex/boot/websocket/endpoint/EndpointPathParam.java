package com.dradanex.boot.websocket.endpoint;

/**
 * WebSocket端点的路径参数
 */
public class EndpointPathParam {

    public EndpointPathParam() {
    }
}
