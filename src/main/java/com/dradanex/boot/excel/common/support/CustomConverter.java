package com.dradanex.boot.excel.common.support;

import com.alibaba.excel.converters.Converter;

/**
 * 自定义转换标记
 *
 */
@SuppressWarnings("unused")
public interface CustomConverter<T> extends Converter<T> {
}
