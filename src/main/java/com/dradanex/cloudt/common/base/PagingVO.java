package com.dradanex.cloudt.common.base;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 分页数据
 *
 * @param <T> 记录类型
 */
public class PagingVO<T> implements Serializable {
    private static final long serialVersionUID = 4926355468376281235L;

    @ApiModelProperty(value = "总记录数")
    private long total;

    @ApiModelProperty(value = "记录")
    private List<T> records = Collections.emptyList();

    public static <T> PagingVO<T> empty() {
        return new PagingVO<>();
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }

    /**
     * @return 是否没有记录
     */
    @JsonIgnore
    public boolean isEmpty() {
        return records == null || records.isEmpty();
    }

    /**
     * @return 记录数
     */
    public int size() {
        return records == null ? 0 : records.size();
    }

    public static class Builder<T> {
        private final PagingVO<T> paging = new PagingVO<>();

        public Builder<T> total(long total) {
            paging.setTotal(total);
            return this;
        }

        public Builder<T> records(List<T> records) {
            paging.setRecords(records == null ? Collections.emptyList() : records);
            return this;
        }

        public PagingVO<T> build() {
            return paging;
        }
    }
}
