/*
 * Supplies a shared Jackson ObjectMapper and the builder settings behind it. Local dates and
 * date-times use the DatetimeUtil patterns, java.util.Date uses the same date-time pattern, and
 * long values are written as JSON strings. Unknown properties and empty beans do not cause
 * failures. instance() builds the mapper from builderInstance() the first time it is called, and
 * the one-argument builderInstance applies the same settings to a builder the caller passes in.
 */
package com.dradanex.boot.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * ObjectMapperUtil
 *
 */
public class ObjectMapperFactory {
    /**
     * Stays null until the first call to instance().
     */
    private static ObjectMapper INSTANCE = null;

    private ObjectMapperFactory() {
    }

    /**
     * 使用ObjectMapperFactory.builderInstance().build()获取的当前ObjectMapper
     */
    public static ObjectMapper instance() {
        if (INSTANCE == null) {
            synchronized (ObjectMapperFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = builderInstance().build();
                    return INSTANCE;
                }
            }
        }

        return INSTANCE;
    }

    /**
     * ObjectMapper初始化构造器
     */
    public static Jackson2ObjectMapperBuilder builderInstance() {
        return builderInstance(
                Jackson2ObjectMapperBuilder.json()
        );
    }

    /**
     * ObjectMapper初始化构造器
     *
     * @param builder 原始构造器
     * @return ObjectMapper
     */
    public static Jackson2ObjectMapperBuilder builderInstance(Jackson2ObjectMapperBuilder builder) {
        // Both the boxed and the primitive long type are registered, so Long and long fields both
        // come out as strings, e.g. 9007199254740993 as "9007199254740993", which keeps digits
        // beyond JavaScript's exact integer range.
        return builder
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(DatetimeUtil.FORMATTER_DATETIME))
                .serializerByType(LocalDate.class, new LocalDateSerializer(DatetimeUtil.FORMATTER_DATE))
                .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(DatetimeUtil.FORMATTER_DATETIME))
                .deserializerByType(LocalDate.class, new LocalDateDeserializer(DatetimeUtil.FORMATTER_DATE))
                .simpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .serializerByType(Long.class, ToStringSerializer.instance)
                .serializerByType(Long.TYPE, ToStringSerializer.instance)
                .failOnUnknownProperties(false)
                .failOnEmptyBeans(false);
    }

}
