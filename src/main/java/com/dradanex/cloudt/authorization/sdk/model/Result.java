/*
 * Adds two static factories that build a result from the base package, set its success flag and a
 * current timestamp, and return the base type rather than this subclass.
 */
package com.dradanex.cloudt.authorization.sdk.model;

import java.io.Serializable;
import java.util.Date;

@Deprecated(forRemoval = true, since = "3.2.0")
public class Result<T extends Serializable> extends com.dradanex.boot.auth.model.Result<T> {

    private static final long serialVersionUID = 6123408629576115416L;

    /**
     * Sets message, failure flag and time only; the data field is never touched here.
     */
    public static <T extends Serializable> com.dradanex.boot.auth.model.Result<T> fail(String msg) {
        com.dradanex.boot.auth.model.Result<T> result = new com.dradanex.boot.auth.model.Result<>();
        result.setMsg(msg);
        result.setSuccess(false);
        result.setTime(new Date());
        return result;
    }

    /**
     * Sets no message, and stores the body as given, even when it is null.
     */
    public static <T extends Serializable> com.dradanex.boot.auth.model.Result<T> ok(T body) {
        com.dradanex.boot.auth.model.Result<T> result = new com.dradanex.boot.auth.model.Result<>();
        result.setSuccess(true);
        result.setTime(new Date());
        result.setData(body);
        return result;
    }
}
