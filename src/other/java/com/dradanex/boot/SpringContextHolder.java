/*
 * Gives static access to the Spring context held by CloudtSpringContextHolder: beans by type, name
 * or annotation, lazy providers, environment properties, resources, autowiring and the main class.
 * Every accessor that needs the context throws IllegalStateException until the context has been
 * set. Lookups by class alone are cached in a static map. Property reads reach the Environment
 * through that same cache.
 */
package com.dradanex.boot;

import com.dradanex.boot.exception.BusinessException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * SpringContext 工具类
 *
 */
public class SpringContextHolder {

	private static final Logger log = LogManager.getLogger(SpringContextHolder.class);

	@SuppressWarnings("unchecked")
    private static final Map<Class, Object> beanCache = new ConcurrentHashMap<>();

	/**
	 * The constructor is protected, so subclasses can be declared, while all access is through
	 * static methods.
	 */
	protected SpringContextHolder() {
	}

	/**
	 * 检查是否初始化ApplicationContext
	 *
	 * @return true:已初始化；false:未初始化
	 */
	public static boolean initialized() {
		// Only the context is checked here; getMainClass can still fail if the SpringApplication
		// was never set.
		return CloudtSpringContextHolder.getApplicationContext() != null;
	}

	/**
	 * 指定bean类型
	 *
	 * @param clazz bean类型
	 * @param <T>   bean类型
	 * @return bean实例
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<T> clazz) {
		// The context is checked before the argument, so a missing context is reported first even
		// when clazz is null.
		ApplicationContext applicationContext = assertContextInjected();
		Assert.notNull(clazz, "bean类型为空");
		// A cache hit returns without touching the context.
		var bean = (T) beanCache.get(clazz);
		if (bean != null) {
			return bean;
		}
		// Spring throws if no bean, or more than one bean, matches; nothing is cached then. If two
		// threads race, both resolve the bean and the last put wins.
		bean = applicationContext.getBean(clazz);
		beanCache.put(clazz, bean);
		return bean;
	}

	/**
	 * 指定bean名称
	 *
	 * @param name bean名
	 * @return bean实例
	 */
	public static Object getBean(String name) {
		ApplicationContext applicationContext = assertContextInjected();
		Assert.hasText(name, "bean名称为空");
		// Lookups by name bypass the cache and always go to the context.
		return applicationContext.getBean(name);
	}

	/**
	 * 指定bean名称和类型
	 *
	 * @param name  bean名
	 * @param clazz bean类型
	 * @param <T>   bean类型
	 * @return bean实例
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String name, Class<T> clazz) {
		ApplicationContext applicationContext = assertContextInjected();
		Assert.hasText(name, "bean名称为空");
		Assert.notNull(clazz, "bean类型为空");
		return (T) applicationContext.getBean(name, clazz);
	}

	/**
	 * 获取多个相同类型的bean
	 *
	 * @param clazz bean类型
	 * @param <T>   bean类型
	 * @return 相同类型的Map集合
	 */
	public static <T> Map<String, T> getBeans(Class<T> clazz) {
		ApplicationContext applicationContext = assertContextInjected();
		Assert.notNull(clazz, "bean类型为空");
		// The map is keyed by bean name and is empty when no bean matches.
		return applicationContext.getBeansOfType(clazz);
	}

	/**
	 * 获取标记了指定注解的所有bean
	 *
	 * @param annotationClass 注解类型
	 * @return 相同类型的Map集合
	 */
	public static Map<String, Object> getBeansByAnnotation(@NotNull Class<? extends Annotation> annotationClass) {
		ApplicationContext applicationContext = assertContextInjected();
		Assert.notNull(annotationClass, "注解类型为空");
		return applicationContext.getBeansWithAnnotation(annotationClass);
	}

	/**
	 * 获取指定bean的提供者
	 *
	 * @param beanType bean类型
	 * @return bean类型的提供者
	 */
	public static <T> ObjectProvider<T> getObjectProvider(Class<T> beanType) {
		ApplicationContext applicationContext = assertContextInjected();
		Assert.notNull(beanType, "bean类型为空");
		// The provider resolves lazily, so a missing bean surfaces only when the provider is used.
		return applicationContext.getBeanProvider(beanType);
	}

	public static String getProperty(String key) {
		// There is no default here, so a blank value is returned as is.
		return getProperty(key, String.class, null);
	}

	public static String getProperty(String key, String defaultValue) {
		return getProperty(key, String.class, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> valueType) {
		return getProperty(key, valueType, null);
	}

	public static <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
		Assert.hasText(key, "key为空");
		Assert.notNull(valueType, "值类型为空");
		// The Environment comes through the cached getBean, so property reads also need the
		// context to be set.
		Environment environment = getBean(Environment.class);
		T value = environment.getProperty(key, valueType);
		// With a null default, the raw value is returned, including null or an empty string.
		if (defaultValue == null) {
			return value;
		}

		if (value == null) {
			return defaultValue;
		}
		// The blank check applies only to String values; for example, "  " with default "x"
		// returns "x".
		if ((value instanceof String) && !StringUtils.hasText((String)(value))) {
			return defaultValue;
		}
		return value;
	}

	public static Resource getResource(String location) {
		// Unlike getBean, the argument is validated before the context is checked.
		Assert.hasText(location, "location为空");
		ApplicationContext applicationContext = assertContextInjected();
		return applicationContext.getResource(location);
	}

	/**
	 * 根据模式路径获取资源
	 * 见：ApplicationContext#getResources
	 *
	 * @param locationPattern 路径模式
	 * @return 资源数组
	 */
	public static Resource[] getResources(String locationPattern) {
		Assert.hasText(locationPattern, "locationPattern为空");
		ApplicationContext applicationContext = assertContextInjected();
		try {
			return applicationContext.getResources(locationPattern);
		} catch (IOException e) {
			// The checked IOException is wrapped in BusinessException, with the pattern included
			// in the message.
			throw new BusinessException("获取资源文件【" + locationPattern + "】失败", e);
		}
	}

	/**
	 * 获取应用名
	 *
	 * @return 应用名
	 */
	public static String getApplicationName() {
		// This returns null when spring.application.name is unset, since no default is supplied.
		return getProperty("spring.application.name");
	}


	/**
	 * 对目标对象进行对象自动装配
	 *
	 * @param bean 目标对象
	 */
	public static void autowireBean(Object bean) {
		Assert.notNull(bean, "对象为空");
		ApplicationContext applicationContext = assertContextInjected();
		// The object is given its dependencies but is not registered as a bean in the context.
		applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
	}

	/**
	 * 取得主启动类
	 *
	 * @return class
	 */
	public static Class<?> getMainClass() {
		SpringApplication springApplication = assertApplicationInjected();
		return springApplication.getMainApplicationClass();
	}

	// ====================================异常检查==============================

	private static ApplicationContext assertContextInjected() {
		ApplicationContext applicationContext = CloudtSpringContextHolder.getApplicationContext();
		// Assert.state throws IllegalStateException with this message when the context is null.
		Assert.state(applicationContext != null,
				"请先设置applicationContext.");
		return applicationContext;
	}

	private static SpringApplication assertApplicationInjected() {
		SpringApplication springApplication = CloudtSpringContextHolder.getSpringApplication();
		Assert.state(springApplication != null,
				"请先设置springApplication.");
		return springApplication;
	}

}
