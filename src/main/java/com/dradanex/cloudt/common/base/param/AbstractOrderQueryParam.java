package com.dradanex.cloudt.common.base.param;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 可排序的分页查询参数
 */
public abstract class AbstractOrderQueryParam implements Serializable {

    private static final long serialVersionUID = -2416874931522196574L;

    @ApiModelProperty(value = "当前页码，从1开始", example = "1")
    private Integer current = 1;

    @ApiModelProperty(value = "每页记录数", example = "10")
    private Integer size = 10;

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    /**
     * 获取分页请求
     *
     * @return 分页请求
     */
    public Pageable getPageRequest() {
        int page = current == null || current < 1 ? 0 : current - 1;
        int pageSize = size == null || size < 1 ? 10 : size;
        return PageRequest.of(page, pageSize);
    }
}
