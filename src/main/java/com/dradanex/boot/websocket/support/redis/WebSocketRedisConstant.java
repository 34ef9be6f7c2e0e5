/*
 * Holds the Redis channel name that the WebSocket message listener subscribes to.
 */
package com.dradanex.boot.websocket.support.redis;

/**
 * @describe 常量
 */
interface WebSocketRedisConstant {
    String CHANNEL = "cloudt_websocket";
}
