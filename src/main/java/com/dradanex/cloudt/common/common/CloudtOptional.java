package com.dradanex.cloudt.common.common;

import java.util.NoSuchElementException;

/**
 * 可为空的值，与{@link java.util.Optional}不同的是{@link #of(Object)}接受null
 *
 * @param <T> 值类型
 */
public final class CloudtOptional<T> {

    private static final CloudtOptional<?> EMPTY = new CloudtOptional<>(null);

    private final T value;

    private CloudtOptional(T value) {
        this.value = value;
    }

    public static <T> CloudtOptional<T> of(T value) {
        return value == null ? empty() : new CloudtOptional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> CloudtOptional<T> empty() {
        return (CloudtOptional<T>) EMPTY;
    }

    /**
     * @return 值，可能为null
     */
    public T get() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @return 值
     * @throws NoSuchElementException 值不存在时
     */
    public T orElseThrow() {
        if (value == null) {
            throw new NoSuchElementException("数据不存在");
        }
        return value;
    }
}
