package com.dradanex.boot.websocket.util;

import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.TextMessage;

/**
 * WebSocket消息工具
 */
public class WebSocketUtil {

    private WebSocketUtil() {
    }

    /**
     * 转为文本消息
     *
     * @param success 是否成功
     * @param msg     提示信息
     * @param data    数据
     * @return 文本消息（ApiResult的JSON）
     */
    public static TextMessage convertTextMessage(boolean success, String msg, Object data) {
        return convertTextMessage(success ? ApiResult.ok(data, msg) : ApiResult.fail(ApiCode.FAIL, data, msg));
    }

    /**
     * 转为文本消息
     *
     * @param result 结果
     * @return 文本消息（ApiResult的JSON）
     */
    public static TextMessage convertTextMessage(ApiResult<?> result) {
        try {
            return new TextMessage(ObjectMapperFactory.instance().writeValueAsString(result));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("WebSocket消息转换JSON失败", e);
        }
    }

    /**
     * 转为二进制消息
     *
     * @param data 消息内容
     * @return 二进制消息
     */
    public static BinaryMessage convertBinaryMessage(byte[] data) {
        return new BinaryMessage(data);
    }
}
