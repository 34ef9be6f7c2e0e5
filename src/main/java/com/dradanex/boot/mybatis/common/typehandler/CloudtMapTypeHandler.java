/*
 * Converts Map<String, Object> properties to and from JSON text in the database, using a Jackson
 * ObjectMapper owned by each handler instance. Blank column text reads back as null, and a null or
 * empty map is written as null.
 */
package com.dradanex.boot.mybatis.common.typehandler;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;

/**
 * Map格式字段类型处理器
 */
@MappedJdbcTypes({
        // Text, large-object, Java-object and NULL JDBC types are mapped to this handler.
        JdbcType.VARCHAR,
        JdbcType.LONGVARCHAR,
        JdbcType.LONGNVARCHAR,
        JdbcType.NVARCHAR,
        JdbcType.CLOB,
        JdbcType.NCLOB,
        JdbcType.JAVA_OBJECT,
        JdbcType.NULL
})
public class CloudtMapTypeHandler extends AbstractJsonTypeHandler<Map<String, Object>> {

    /**
     * JSON序列化工具
     */
    private final ObjectMapper objectMapper;

    /**
     * 构造函数
     */
    public CloudtMapTypeHandler() {
        objectMapper = new ObjectMapper();
    }

    @Override
    protected Map<String, Object> parse(String json) {
        // Whitespace-only text counts as blank, so "   " reads back as a null map instead of
        // causing a parse error.
        if (CharSequenceUtil.isBlank(json)) {
            return null;
        }
        try {
            // The anonymous TypeReference keeps the generic type, so Jackson builds a Map<String,
            // Object>; nested JSON objects come back as maps.
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException("转换json字符串至Map异常", e);
        }
    }

    @Override
    protected String toJson(Map<String, Object> obj) {
        // An empty map is stored as null, so it reads back as null, not as an empty map.
        if (MapUtil.isEmpty(obj)) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("序列化Map至json字符串异常", e);
        }
    }

}
