/*
 * Evaluates Spring SpEL expressions against an intercepted method call. The target's class is
 * first unwrapped past AOP proxies, and per-method metadata is built once and cached: the
 * bridge-resolved method, the most specific implementation and a cache key. An evaluation context
 * is then built whose root object exposes the method, arguments, target, target class and
 * environment properties. Parsed expressions are cached by method key plus expression text, so the
 * same text on two different methods is parsed twice. The join-point overload finds the method,
 * builds the context and hands off to the context overload. All state sits in two concurrent maps
 * on the single shared instance.
 */
package com.dradanex.boot.util;

import com.dradanex.boot.SpringContextHolder;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.expression.CachedExpressionEvaluator;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.util.Assert;

/**
 * <p>Spring Spel表达式解析器</p>
 *
 */
public class CloudtSpelExpressionEvaluator extends CachedExpressionEvaluator {
    /**
     * Single shared instance; the private constructor keeps callers from creating others, so both
     * caches are shared process-wide.
     */
    private static final CloudtSpelExpressionEvaluator INSTANCE = new CloudtSpelExpressionEvaluator();
    /**
     * Keyed by method plus ultimate target class, so one inherited method called on two subclasses
     * gets two entries.
     */
    private final Map<AnnotatedElementKey, CloudtSpelMetadata> metadataCache = new ConcurrentHashMap<>(256);
    /**
     * Filled by the inherited getExpression, which keys each parsed expression by method key and
     * expression text.
     */
    private final Map<ExpressionKey, Expression> keyCache = new ConcurrentHashMap<>(256);

    private CloudtSpelExpressionEvaluator() {
    }

    /**
     * 获取唯一实例
     * @return 返回唯一实例
     */
    public static CloudtSpelExpressionEvaluator getInstance() {
        return INSTANCE;
    }

    /**
     * 创建 EvaluationContext
     *
     * @param target   目标对象
     * @param method   目标方法
     * @param args     参数值列表
     * @return 返回 EvaluationContext
     */
    public EvaluationContext createEvaluationContext(@NotNull Object target, @NotNull Method method, Object[] args) {
        // Unwraps AOP proxies to the underlying target class; a plain object yields its own class.
        Class<?> targetClass = getTargetClass(target);
        CloudtSpelMetadata metadata = getCloudtSpelMetadata(method, targetClass);
        // The root object keeps the method exactly as passed in, not the bridge-resolved one, so
        // #root.method shows the caller's method.
        CloudtSpelRootObject rootObject = new CloudtSpelRootObject(method, args, target, targetClass);

        return new CloudtSpelEvaluationContext(
                rootObject, metadata.getMethod(), args, target, metadata.getTargetClass(),
                metadata.getTargetMethod(), metadata.getMethodKey(), getParameterNameDiscoverer());
    }

    /**
     * 解析Spel表达式
     *
     * @param expression  Spel表达式
     * @param evalContext EvaluationContext
     * @return 返回解析结果
     */
    public Object parseExpression(@NotBlank String expression, @NotNull EvaluationContext evalContext) {
        Assert.notNull(expression, "表达式为空");
        // Only contexts built by createEvaluationContext carry the method key needed for the
        // expression cache, so other contexts are rejected.
        Assert.isTrue(evalContext instanceof CloudtSpelEvaluationContext, "暂不支持的evalContext对象");

        CloudtSpelEvaluationContext context = (CloudtSpelEvaluationContext) evalContext;
        // Unqualified names resolve against the root object. For example, "methodName" on a call
        // to save returns "save", and "getEnv('app.name')" reads that property.
        return getExpression(keyCache, context.getMethodKey(), expression).getValue(evalContext);
    }

    /**
     * 解析Spel表达式
     *
     * @param expression  Spel表达式
     * @param joinPoint   ProceedingJoinPoint
     * @return 返回解析结果
     */
    public Object parseExpression(@NotBlank String expression, @NotNull ProceedingJoinPoint joinPoint) {
        Assert.notNull(expression, "表达式为空");
        Assert.notNull(joinPoint, "处理方法为空");

        // The join point's target and arguments supply the rest of the context.
        Method method = AspectUtil.getTargetMethod(joinPoint);
        EvaluationContext context = createEvaluationContext(joinPoint.getTarget(), method, joinPoint.getArgs());
        return  parseExpression(expression, context);
    }


    /**
     * 获取 CloudtSpelMetadata
     *
     * @param method      方法
     * @param targetClass 类型
     * @return 返回 CloudtSpelMetadata
     */
    private CloudtSpelMetadata getCloudtSpelMetadata(Method method, Class<?> targetClass) {
        AnnotatedElementKey methodKey = new AnnotatedElementKey(method, targetClass);
        // On a miss, metadata is built and stored so later calls for the same method and class
        // reuse it.
        CloudtSpelMetadata metadata = metadataCache.get(methodKey);
        if (metadata == null) {
            metadata = new CloudtSpelMetadata(method, targetClass);
            metadataCache.put(methodKey, metadata);
        }

        return metadata;
    }

    private Class<?> getTargetClass(Object target) {
        return AopProxyUtils.ultimateTargetClass(target);
    }


    static class CloudtSpelMetadata {
        private final Method method;
        private final Class<?> targetClass;
        private final Method targetMethod;
        private final AnnotatedElementKey methodKey;

        public CloudtSpelMetadata(Method method, Class<?> targetClass) {
            // A bridge method created for a generic override is resolved to the method it bridges,
            // so annotations and parameter names come from real code.
            this.method = BridgeMethodResolver.findBridgedMethod(method);
            this.targetClass = targetClass;
            // A JDK dynamic proxy class has no implementation to search, so the resolved method is
            // kept. Otherwise an interface method is narrowed to the override declared in
            // targetClass.
            this.targetMethod = !Proxy.isProxyClass(targetClass) ?
                    AopUtils.getMostSpecificMethod(method, targetClass) : this.method;

            // Built from targetMethod, matching the key the evaluation context rebuilds, so cached
            // expressions are per implementation method and class.
            methodKey = new AnnotatedElementKey(targetMethod, targetClass);
        }

        public Method getMethod() {
            return method;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        public Method getTargetMethod() {
            return targetMethod;
        }

        public AnnotatedElementKey getMethodKey() {
            return methodKey;
        }
    }

    /**
     * 静态 RootObject 类
     */
    static class CloudtSpelRootObject {
        private final Method method;
        private final Object[] args;
        private final Object target;
        private final Class<?> targetClass;

        public CloudtSpelRootObject(Method method, Object[] args, Object target, Class<?> targetClass) {
            this.method = method;
            this.args = args;
            this.target = target;
            this.targetClass = targetClass;
        }

        public Method getMethod() {
            return method;
        }

        public String getMethodName() {
            return this.method.getName();
        }

        public Object[] getArgs() {
            return args;
        }

        public Object getTarget() {
            return target;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        /**
         * 获取环境变量
         *
         * @param key 键值
         * @return 返回环境变量信息，不存在时返回null
         */
        public String getEnv(String key) {
            // A null or blank key fails with IllegalArgumentException before any property lookup.
            Assert.hasText(key, "key为空");
            return SpringContextHolder.getProperty(key);
        }

    }

    /**
     * 自定义 EvaluationContext 对象
     */
    static class CloudtSpelEvaluationContext extends MethodBasedEvaluationContext {
        private final AnnotatedElementKey methodKey;

        public CloudtSpelEvaluationContext(Object rootObject, Method method, Object[] arguments, Object target,
                                           Class<?> targetClass, Method targetMethod, AnnotatedElementKey methodKey,
                                           ParameterNameDiscoverer parameterNameDiscoverer) {
            // Arguments are bound as variables under names found on targetMethod, so #name follows
            // the implementation's parameter names, alongside #p0 and #a0.
            super(rootObject, targetMethod, arguments, parameterNameDiscoverer);

            // Rebuilt from targetMethod and targetClass, so it equals the metadata key for the
            // same call.
            this.methodKey = new AnnotatedElementKey(targetMethod, targetClass);
        }

        public AnnotatedElementKey getMethodKey() {
            return methodKey;
        }
    }

}
