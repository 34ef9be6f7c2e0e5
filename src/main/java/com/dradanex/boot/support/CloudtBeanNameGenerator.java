/*
 * Sets default bean names to fully qualified class names, so same-named classes in different
 * packages do not clash.
 */
package com.dradanex.boot.support;

import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * 自定义 Bean 命名生产类
 *
 */
public class CloudtBeanNameGenerator extends FullyQualifiedAnnotationBeanNameGenerator {

    public static final CloudtBeanNameGenerator INSTANCE = new CloudtBeanNameGenerator();
}
