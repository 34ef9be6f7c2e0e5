package com.dradanex.boot.util;

import com.dradanex.boot.exception.BusinessException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON工具类
 */
public class JSONUtil {
    private static final Logger logger = LoggerFactory.getLogger(JSONUtil.class);

    private static final ObjectMapper OBJECT_MAPPER_IGNORE_NULL = ObjectMapperFactory.builderInstance()
            .serializationInclusion(JsonInclude.Include.NON_NULL).build();

    private JSONUtil() {
    }

    /**
     * JSON字符串转对象
     *
     * @param json           JSON字符串
     * @param clazz          对象类型
     * @param throwException 转换失败时是否抛出异常，否则返回null
     * @param errorMsg       异常信息
     * @param <T>            对象类型
     * @return 对象
     */
    public static <T> T json2Obj(String json, Class<T> clazz, boolean throwException, Supplier<String> errorMsg) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return ObjectMapperFactory.instance().readValue(json, clazz);
        } catch (Exception e) {
            logger.error("JSON转换异常：{}", json, e);
            if (throwException) {
                throw new BusinessException(errorMsg == null ? "JSON转换失败" : errorMsg.get(), e);
            }
            return null;
        }
    }

    /**
     * 对象转JSON字符串，失败时返回null
     *
     * @param obj 对象
     * @return JSON字符串
     */
    public static String toJsonString(Object obj) {
        return toJsonString(obj, false);
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj            对象
     * @param throwException 序列化失败时是否抛出异常，否则返回null
     * @return JSON字符串
     */
    public static String toJsonString(Object obj, boolean throwException) {
        return toJsonString(obj, throwException, null);
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj            对象
     * @param throwException 序列化失败时是否抛出异常，否则返回null
     * @param errorMsg       异常信息
     * @return JSON字符串
     */
    public static String toJsonString(Object obj, boolean throwException, Supplier<String> errorMsg) {
        try {
            return ObjectMapperFactory.instance().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            if (throwException) {
                throw new IllegalStateException((errorMsg == null ? "JSON序列化异常" : errorMsg.get()) + "：" + e.getMessage(), e);
            }
            logger.error("JSON序列化异常：", e);
            return null;
        }
    }

    /**
     * 对象转JSON字符串，不输出值为null的属性，失败时返回null
     *
     * @param obj 对象
     * @return JSON字符串
     */
    public static String toJsonStringIgnoreNull(Object obj) {
        try {
            return OBJECT_MAPPER_IGNORE_NULL.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            logger.error("JSON序列化异常：", e);
            return null;
        }
    }

    /**
     * JSON字符串转Map
     *
     * @param json           JSON字符串
     * @param throwException 转换失败时是否抛出异常，否则返回null
     * @param errorMsg       异常信息
     * @return Map
     */
    public static Map<String, Object> json2Obj(String json, boolean throwException, Supplier<String> errorMsg) {
        return json2Obj(json, new TypeReference<Map<String, Object>>() {
        }, throwException, errorMsg);
    }

    /**
     * JSON字符串转对象
     *
     * @param json           JSON字符串
     * @param typeReference  对象类型
     * @param throwException 转换失败时是否抛出异常，否则返回null
     * @param errorMsg       异常信息
     * @param <T>            对象类型
     * @return 对象
     */
    public static <T> T json2Obj(String json, TypeReference<T> typeReference, boolean throwException, Supplier<String> errorMsg) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return ObjectMapperFactory.instance().readValue(json, typeReference);
        } catch (Exception e) {
            logger.error("JSON转换异常：{}", json, e);
            if (throwException) {
                throw new BusinessException(errorMsg == null ? "JSON转换失败" : errorMsg.get(), e);
            }
            return null;
        }
    }

    /**
     * 对象转为另一类型的对象（如Map转为Bean）
     *
     * @param obj            对象
     * @param clazz          目标类型
     * @param throwException 转换失败时是否抛出异常，否则返回null
     * @param <T>            目标类型
     * @return 目标对象
     */
    public static <T> T convertObj(Object obj, Class<T> clazz, boolean throwException) {
        if (obj == null) {
            return null;
        }
        try {
            return ObjectMapperFactory.instance().convertValue(obj, clazz);
        } catch (IllegalArgumentException e) {
            logger.error("对象转换异常：", e);
            if (throwException) {
                throw new BusinessException("对象转换失败", e);
            }
            return null;
        }
    }
}
