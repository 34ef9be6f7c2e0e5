/*
 * Keys for session attributes and for fields read from incoming JSON payloads.
 */
package com.dradanex.boot.websocket.common;

public interface WebSocketConstants {

    /**
     * websocket session认证后的user信息
     */
    String ATTRIBUTE_USER_DETAIL = "cloudt_user_deatil";

    String PAYLOAD_TYPE = "type";

    String PAYLOAD_TOKEN = "accessToken";

}
