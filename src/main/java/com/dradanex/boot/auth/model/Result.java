package com.dradanex.boot.auth.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 认证服务的接口结果
 *
 * @param <T> 数据类型
 */
@Data
public class Result<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = -2436349264735271457L;

    private Boolean success;

    private String msg;

    private T data;

    private Date time;

    public static <T extends Serializable> Result<T> ok(T data) {
        Result<T> result = new Result<>();
        result.setSuccess(true);
        result.setData(data);
        result.setTime(new Date());
        return result;
    }

    public static <T extends Serializable> Result<T> fail(String msg) {
        Result<T> result = new Result<>();
        result.setSuccess(false);
        result.setMsg(msg);
        result.setTime(new Date());
        return result;
    }
}
