/*
 * Result envelope for WebSocket replies, built on BaseResult; every instance is stamped with the
 * current time when constructed.
 */
package com.dradanex.boot.websocket.model;

import com.dradanex.cloudt.common.base.BaseResult;

import java.io.Serializable;
import java.util.Date;

public class WebSocketResult<T extends Serializable> extends BaseResult<T, WebSocketResult<T>> {

    private static final long serialVersionUID = -1372838993679359604L;

    public WebSocketResult() {
        super.setTime(new Date());
    }

}
