package com.dradanex.boot.common.param;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.springframework.data.domain.PageRequest;

/**
 * 分页查询参数的基类
 * <p>
 * 页码从1开始
 */
public abstract class AbstractOrderQueryParam implements Serializable {
    private static final long serialVersionUID = -2519237431842624310L;

    @ApiModelProperty(value = "当前页码，从1开始", example = "1")
    private int current = 1;

    @ApiModelProperty(value = "每页记录数", example = "10")
    private int size = 10;

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 分页请求
     *
     * @return 分页请求（页码从0开始）
     */
    public PageRequest getPageRequest() {
        return PageRequest.of(Math.max(current - 1, 0), Math.max(size, 1));
    }
}
