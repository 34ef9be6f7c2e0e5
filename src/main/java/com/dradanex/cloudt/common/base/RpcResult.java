package com.dradanex.cloudt.common.base;

/**
 * RPC接口返回结果
 *
 * @param <T> 数据类型
 */
public class RpcResult<T> extends BaseResult<T, RpcResult<T>> {
    private static final long serialVersionUID = 2180457093735473215L;

    public RpcResult() {
    }
}
