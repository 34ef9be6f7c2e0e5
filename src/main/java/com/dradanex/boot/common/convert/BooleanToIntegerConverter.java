package com.dradanex.boot.common.convert;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * 布尔值转整形：true为1，false为0
 */
@Converter
public class BooleanToIntegerConverter implements AttributeConverter<Boolean, Integer> {

    @Override
    public Integer convertToDatabaseColumn(Boolean attribute) {
        return attribute == null ? null : (attribute ? 1 : 0);
    }

    @Override
    public Boolean convertToEntityAttribute(Integer dbData) {
        return dbData == null ? null : dbData != 0;
    }
}
