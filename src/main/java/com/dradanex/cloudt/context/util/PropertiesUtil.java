package com.dradanex.cloudt.context.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 属性文件工具
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * 加载classpath中所有同名的属性文件，值以逗号分隔，同名属性的值合并
     *
     * @param path        资源路径
     * @param classLoader 类加载器，为空时使用默认类加载器
     * @return 属性
     */
    public static Map<String, List<String>> loadResourceProperties(String path, ClassLoader classLoader) {
        ClassLoader loader = classLoader == null ? ClassUtils.getDefaultClassLoader() : classLoader;
        Map<String, List<String>> result = new LinkedHashMap<>();
        try {
            Enumeration<URL> resources = loader.getResources(path);
            while (resources.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream inputStream = resources.nextElement().openStream()) {
                    properties.load(inputStream);
                }
                for (String name : properties.stringPropertyNames()) {
                    String[] values = StringUtils.commaDelimitedListToStringArray(properties.getProperty(name));
                    result.computeIfAbsent(name.trim(), k -> new ArrayList<>())
                            .addAll(Arrays.stream(values).map(String::trim).filter(StringUtils::hasText).toList());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("加载" + path + "失败：", e);
        }
        return result;
    }
}
