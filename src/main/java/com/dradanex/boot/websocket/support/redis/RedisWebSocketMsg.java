/*
 * Serializable value holding a text message, a Base64 string field and an array of account
 * strings; Lombok generates accessors and both constructors.
 */
package com.dradanex.boot.websocket.support.redis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
class RedisWebSocketMsg implements Serializable {
    private static final long serialVersionUID = 1444891818197643116L;

    private String msg;
    private String binaryBase64;
    private String[] account;
}
