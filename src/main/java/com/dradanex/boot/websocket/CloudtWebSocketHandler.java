package com.dradanex.boot.websocket;

import com.dradanex.boot.websocket.model.BaseParameterType;
import com.dradanex.boot.websocket.model.BinaryParameter;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface CloudtWebSocketHandler<T extends BaseParameterType, R extends Serializable> {

    Logger logger = LoggerFactory.getLogger(CloudtWebSocketHandler.class);

    /**
     * 返回可用路径（需要以/开头）
     *
     * @return 可用路径
     */
    String[] paths();

    /**
     * 处理消息方法的参数类型
     *
     * @return 参数类型
     */
    Class<T> parameterType();

    /**
     * 处理消息
     *
     * @param message 消息内容
     * @return 响应
     */
    @Nullable
    ApiResult<R> handle(@Nullable T message);

    /**
     * 处理二进制消息
     *
     * @param message 消息
     * @return 响应
     */
    default ApiResult<R> handleBinary(BinaryParameter message) {
        logger.info("接收到二进制消息");
        return ApiResult.ok();
    }

    /**
     * 支持的地址
     *
     * @return 可用地址
     */
    default String[] allowedOrigins() {
        return new String[]{"*"};
    }

    /**
     * 支持的地址模式
     *
     * @return 可用地址模式
     */
    default String[] allowedOriginPatterns() {
        return new String[0];
    }
}
