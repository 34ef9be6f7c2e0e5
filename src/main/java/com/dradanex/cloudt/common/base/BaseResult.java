package com.dradanex.cloudt.common.base;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * 返回结果基础类
 *
 * @param <T> 数据类型
 * @param <R> 结果类型
 */
public abstract class BaseResult<T, R extends BaseResult<T, R>> implements Serializable {
    private static final long serialVersionUID = -6393651716471419839L;

    @ApiModelProperty(value = "状态码")
    private int code;

    @ApiModelProperty(value = "消息")
    private String msg;

    @ApiModelProperty(value = "是否成功")
    private boolean success;

    @ApiModelProperty(value = "错误号")
    private String errorNo;

    @ApiModelProperty(value = "数据")
    private T data;

    @ApiModelProperty(value = "时间")
    private Date time;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorNo() {
        return errorNo;
    }

    public void setErrorNo(String errorNo) {
        this.errorNo = errorNo;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public R code(int code) {
        this.code = code;
        return build();
    }

    public R msg(String msg) {
        this.msg = msg;
        return build();
    }

    public R success(boolean success) {
        this.success = success;
        return build();
    }

    public R errorNo(String errorNo) {
        this.errorNo = errorNo;
        return build();
    }

    public R data(T data) {
        this.data = data;
        return build();
    }

    public R time(Date time) {
        this.time = time;
        return build();
    }

    /**
     * 构建
     *
     * @return 返回结果类
     */
    @SuppressWarnings("unchecked")
    public R build() {
        return (R) this;
    }

    @Override
    public String toString() {
        return "code=" + code + ", msg='" + msg + "', success=" + success + ", errorNo='" + errorNo
                + "', data=" + data + ", time=" + time;
    }
}
