/*
 * Resolves the target object, method and annotations behind an AspectJ join point. Method lookup
 * works only for Spring's MethodInvocationProceedingJoinPoint; for other join points the method is
 * null and annotations come from the target's class.
 */
package com.dradanex.boot.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.validation.constraints.NotNull;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;

/**
 * AOP工具类
 */
public class AspectUtil {

    private AspectUtil() {
    }

    /**
     * 获取JoinPoint的目标类
     */
    public static Object getTargetBean(@NotNull JoinPoint joinPoint) {
        return joinPoint.getTarget();
    }

    /**
     * 获取JoinPoint的当前执行方法
     */
    public static Method getTargetMethod(@NotNull JoinPoint joinPoint) {
        MethodSignature methodSignature = getMethodSignature(joinPoint);
        return methodSignature == null ? null : methodSignature.getMethod();
    }

    public static MethodSignature getMethodSignature(@NotNull JoinPoint joinPoint) {
        // Any other join point type yields null, so callers fall back to the class; the cast below
        // relies on this type carrying a method signature.
        if (!(joinPoint instanceof MethodInvocationProceedingJoinPoint)) {
            return null;
        }
        return (MethodSignature) joinPoint.getSignature();
    }

    /**
     * 获取JoinPoint中注解信息，优先获取方法上的注解，否则尝试获取目标类的注解
     */
    public static <T extends Annotation> T[] getAnnotations(@NotNull JoinPoint point, @NotNull Class<T> annotationType) {
        Method method = getTargetMethod(point);
        if (method != null) {
            // getAnnotationsByType also finds repeatable annotations inside their container; an
            // empty result moves on to the class lookup.
            T[] annotation = method.getAnnotationsByType(annotationType);
            if (ArrayUtil.isNotEmpty(annotation)) {
                return annotation;
            }
        }
        Object targetBean = getTargetBean(point);
        // With no target, as for a static method, an empty typed array is returned rather than
        // null.
        return targetBean == null ? (T[]) Array.newInstance(annotationType, 0) : targetBean.getClass().getAnnotationsByType(annotationType);
    }

    /**
     * 获取JoinPoint中注解信息，优先获取方法上的注解，否则尝试获取目标类的注解
     */
    public static <T extends Annotation> T getAnnotation(@NotNull JoinPoint point, @NotNull Class<T> annotationType) {
        T[] annotations = getAnnotations(point, annotationType);
        // When several annotations match, only the first is returned; null means none on method or
        // class.
        return ArrayUtil.isEmpty(annotations) ? null : annotations[0];
    }
}
