/*
 * Resolves a mapper statement id to the reflective methods of its mapper type, with one cached
 * result per id. The id is split at its last dot into a class name and a method name. Failures to
 * split or to load the class yield an empty list rather than an exception.
 */
package com.dradanex.boot.mybatis.util;

import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;

/**
 * Mybatis相关工具类
 *
 */
public class MyBatisUtil {
    private static final Logger logger = CloudtBootLoggerFactory.REPO_MYBATIS.getLogger(MyBatisUtil.class);
    /**
     * Keyed by the full statement id; empty results are stored as well, so a failing id is not
     * looked up again.
     */
    private static final ConcurrentHashMap<String, List<Method>> methodsCache = new ConcurrentHashMap<>();

    /**
     * 根据mapper接口和xml中的id获取接口方法
     *
     * @param mapperMethodId mapper方法的schema全路径，如com.baidu.demo.mapper.UserMapper.getById
     * @return mapper方法
     */
    public static List<Method> getMethodsByMapperMethodId(@NotBlank String mapperMethodId) {
        return methodsCache.computeIfAbsent(mapperMethodId, k -> {
            // For "com.x.UserMapper.getById", the last dot splits it into class "com.x.UserMapper"
            // and method "getById".
            int lastDotIndex = mapperMethodId.lastIndexOf('.');
            if (lastDotIndex == -1) {
                return Collections.emptyList();
            }
            String className = mapperMethodId.substring(0, lastDotIndex);
            String methodName = mapperMethodId.substring(lastDotIndex + 1);
            Class<?> mapperClass = null;
            try {
                mapperClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                logger.error("获取mapper方法失败，未找到类：{}", k, e);
            }
            if (mapperClass == null) {
                return Collections.emptyList();
            }
            Method[] methods = ClassUtil.getDeclaredMethods(mapperClass);
            if (ArrayUtil.isEmpty(methods)) {
                return Collections.emptyList();
            }
            // A list is returned because overloaded methods share one name and all of them match.
            return Arrays.stream(methods)
                    .filter(t -> t.getName().equals(methodName))
                    .collect(Collectors.toList());
        });
    }
}
