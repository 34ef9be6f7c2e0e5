package com.dradanex.cloudt.common.convert;

import javax.persistence.Converter;

/**
 * 布尔值转整形
 */
@Converter
@Deprecated(forRemoval = true, since = "3.2.0")
public class BooleanToIntegerConverter extends com.dradanex.boot.common.convert.BooleanToIntegerConverter {

}
