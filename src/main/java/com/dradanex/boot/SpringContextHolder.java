package com.dradanex.boot;

import cn.hutool.core.util.ObjUtil;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.support.app.CloudtAppHolder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Spring上下文<br>
 * tip: 支持spring托管，也支持非spring托管的使用
 *
 */
public class SpringContextHolder {

    /**
     * bean缓存
     */
    private static final Map<Class<?>, Object> beanCache = new ConcurrentHashMap<>();

    protected SpringContextHolder() {

    }

    /**
     * 是否已初始化
     *
     * @return true - 若初始化完成，false - 未初始化
     */
    public static boolean initialized() {
        return CloudtSpringContextHolder.getApplicationContext() != null;
    }

    /**
     * 通过类型获取bean
     *
     * @param clazz bean类型
     * @param <T>   指定类型
     * @return bean
     * @throws BeansException if there is no such bean definition
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> clazz) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");

        Object bean = beanCache.get(clazz);
        if (bean != null) {
            return (T) bean;
        }

        bean = applicationContext.getBean(clazz);
        beanCache.put(clazz, bean);
        return (T) bean;
    }

    /**
     * 通过bean name获取bean
     *
     * @param name bean name
     * @return bean
     * @throws BeansException if there is no such bean definition
     */
    public static Object getBean(String name) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        return applicationContext.getBean(name);
    }

    /**
     * 通过bean name及bean类型获取bean
     *
     * @param name  bean name
     * @param clazz bean类型
     * @param <T>   指定类型
     * @return bean
     * @throws BeansException if there is no such bean definition
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.hasText(name, "bean名称为空");
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBean(name, clazz);
    }

    /**
     * 根据类型获取bean，并返回其Map形式
     *
     * @param clazz bean类型
     * @param <T>   指定类型
     * @return Map形式bean
     * @throws BeansException if a bean could not be created
     */
    public static <T> Map<String, T> getBeans(Class<T> clazz) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBeansOfType(clazz);
    }

    /**
     * 根据注解类型获取bean，并返回其Map形式
     *
     * @param annotationClass 注解类型
     * @return 具备类注解的类的bean, like {@code bean-name -> bean instance}
     */
    public static Map<String, Object> getBeansByAnnotation(@NotNull Class<? extends Annotation> annotationClass) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.notNull(annotationClass, "注解类型为空");
        return applicationContext.getBeansWithAnnotation(annotationClass);
    }

    /**
     * 获取{@link ObjectProvider}，通过它获取bean
     *
     * @param clazz bean类型
     * @param <T>   指定类型
     * @return ObjectProvider
     */
    public static <T> ObjectProvider<T> getObjectProvider(Class<T> clazz) {
        ApplicationContext applicationContext = assertContextInjected();
        Assert.notNull(clazz, "bean类型为空");
        return applicationContext.getBeanProvider(clazz);
    }

    /**
     * 获取配置信息
     *
     * @param key 配置键
     * @return 配置值
     */
    public static String getProperty(String key) {
        return getProperty(key, String.class, null);
    }

    /**
     * 获取配置信息
     *
     * @param key          配置键
     * @param defaultValue 默认值
     * @return 配置，如果不存在返回默认值
     */
    public static String getProperty(String key, String defaultValue) {
        return getProperty(key, String.class, defaultValue);
    }

    /**
     * 获取配置信息
     *
     * @param key       配置键
     * @param valueType 值类型
     * @param <T>       值类型
     * @return 配置值
     */
    public static <T> T getProperty(String key, Class<T> valueType) {
        return getProperty(key, valueType, null);
    }

    /**
     * 获取配置信息
     *
     * @param key          配置键
     * @param valueType    值类型
     * @param defaultValue 默认值
     * @param <T>          值类型
     * @return 配置，如果不存在返回默认值
     */
    public static <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
        Assert.hasText(key, "key为空");
        Assert.notNull(valueType, "值类型为空");
        Environment environment = getBean(Environment.class);
        T value = environment.getProperty(key, valueType);
        if (defaultValue == null) {
            return value;
        } else if (value == null) {
            return defaultValue;
        } else if (value instanceof String && !StringUtils.hasText((String) value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * 获取资源，支持classpath:xxx或者普通路径:xxx
     */
    public static Resource getResource(String location) {
        Assert.hasText(location, "location为空");
        ApplicationContext applicationContext = assertContextInjected();
        return applicationContext.getResource(location);
    }

    /**
     * 获取资源列表，支持classpath*:, classpath:,file:, http:或者,*等
     */
    public static Resource[] getResources(String locationPattern) {
        Assert.hasText(locationPattern, "locationPattern为空");
        ApplicationContext applicationContext = assertContextInjected();
        try {
            return applicationContext.getResources(locationPattern);
        } catch (IOException e) {
            throw new BusinessException("获取资源文件【" + locationPattern + "】失败", e);
        }
    }

    /**
     * 获取应用名
     */
    public static String getApplicationName() {
        return getProperty("spring.application.name");
    }

    /**
     * 将对象注入spring context
     *
     * @param bean bean
     */
    public static void autowireBean(Object bean) {
        Assert.notNull(bean, "对象为空");
        ApplicationContext applicationContext = assertContextInjected();
        applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    /**
     * 获取主应用类
     *
     * @return 主应用类，未知时返回null
     */
    public static Class<?> getMainClass() {
        SpringApplication springApplication = assertApplicationInjected();
        return springApplication.getMainApplicationClass();
    }

    /**
     * 获取项目上下文路径
     *
     * @return contextPath，若不存在则返回null，形如：{@code /context-path}
     */
    public static String getWebContextPath() {
        String contextPath = getProperty("server.servlet.context-path");
        if (!StringUtils.hasText(contextPath)) {
            return null;
        }
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return contextPath;
    }

    /**
     * 获取HTTP服务的基URL
     */
    public static String getWebServerUrl() {
        // context path
        String contextPath = ObjUtil.defaultIfNull(getWebContextPath(), "");

        // server ip
        String ip = CloudtAppHolder.getServerIp();
        // server port
        int port = CloudtAppHolder.getServerPort();
        return "http://" + ip + ":" + port + contextPath;
    }

    /**
     * 确认上下文注入完成
     */
    private static ApplicationContext assertContextInjected() {
        ApplicationContext applicationContext = CloudtSpringContextHolder.getApplicationContext();
        Assert.state(applicationContext != null, "请先设置applicationContext.");
        return applicationContext;
    }

    /**
     * 确认自定义的SpringApplication是否设置
     */
    private static SpringApplication assertApplicationInjected() {
        SpringApplication springApplication = CloudtSpringContextHolder.getSpringApplication();
        Assert.state(springApplication != null, "请先设置springApplication.");
        return springApplication;
    }

}
