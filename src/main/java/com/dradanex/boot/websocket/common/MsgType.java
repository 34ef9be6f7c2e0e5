/*
 * Message types matched against the payload's type field; AUTH triggers token authentication.
 */
package com.dradanex.boot.websocket.common;

public enum MsgType {

    /**
     * 认证
     */
    AUTH

}
