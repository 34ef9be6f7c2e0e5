/*
 * Contract for an application WebSocket handler: the paths it serves, the class that incoming JSON
 * is converted into, a handling call whose non-null result is sent back to the client, and origin
 * settings.
 */
package com.dradanex.boot.websocket;

import com.dradanex.boot.websocket.model.BaseParameterType;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.Serializable;

import javax.annotation.Nullable;

public interface CloudtWebSocketHandler<T extends BaseParameterType, R extends Serializable> {

    String[] paths();

    Class<T> parameterType();

    @Nullable
    ApiResult<R> handle(@Nullable T parameter);

    /**
     * Origins allowed to connect; any origin by default.
     *
     * @return allowed hosts.
     */
    default String[] allowedOrigins() {
        return new String[]{"*"};
    }

    default String[] allowedOriginPatterns() {
        return new String[0];
    }

}
