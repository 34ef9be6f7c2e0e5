package com.dradanex.cloudt.common.base.param;

/**
 * 分页查询参数的基类（旧包名），即{@link com.dradanex.boot.common.param.AbstractOrderQueryParam}
 */
public abstract class AbstractOrderQueryParam extends com.dradanex.boot.common.param.AbstractOrderQueryParam {
    private static final long serialVersionUID = 6042546387021462473L;
}
