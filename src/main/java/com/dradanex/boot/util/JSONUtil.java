package com.dradanex.boot.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * JSON工具类
 */
public class JSONUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JSONUtil.class);

    private static final ObjectMapper OBJECT_MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private JSONUtil() {
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj            对象
     * @param throwException 序列化失败时是否抛出异常，否则返回null
     * @return JSON字符串
     */
    public static String toJsonString(Object obj, boolean throwException) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            if (throwException) {
                throw new IllegalStateException("JSON序列化异常：" + e.getMessage(), e);
            }
            LOG.error("JSON序列化异常：", e);
            return null;
        }
    }
}
