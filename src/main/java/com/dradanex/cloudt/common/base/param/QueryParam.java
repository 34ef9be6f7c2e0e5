package com.dradanex.cloudt.common.base.param;

import java.io.Serializable;

/**
 * 分页查询参数
 */
public abstract class QueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前页
     */
    private Integer current;

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }
}
