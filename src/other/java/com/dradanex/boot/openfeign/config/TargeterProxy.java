/*
 * Routes Spring Cloud OpenFeign clients to in-process implementations when their service name is
 * configured for it. TargeterProxy wraps the Targeter supplied by Spring: it always builds the
 * normal Feign client, and for selected names it returns a JDK proxy whose handler is
 * LocalBeanTarget. On the first business call, that handler looks up a local bean implementing the
 * client interface. It caches the bean, or the Feign client when no bean is found, and invokes it
 * reflectively. Failures come back either as an ApiResult failure or as a rethrown exception,
 * depending on the properties.
 */
package com.dradanex.boot.openfeign.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.ProxyUtil;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.base.param.QueryParam;

import feign.Feign;
import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.Targeter;

/**
 * feign代理类
 *
 */
class TargeterProxy implements Targeter {

    //spring 中的target
    private final Targeter proxy;
    //配置的本地代理列表
    private final Set<String> localServiceIds;
    //配置参数
    private final CloudtOpenFeignProperties properties;

    public TargeterProxy(Targeter proxy, Set<String> localServiceIds, CloudtOpenFeignProperties properties) {
        this.proxy = proxy;
        this.localServiceIds = localServiceIds;
        this.properties= properties;
    }

    /**
     * The Feign client is built first in every case, so the local handler always has a remote
     * client for fallback and for calls made before the Spring context is ready.
     */
    @Override
    public <T> T target(FeignClientFactoryBean factory, Feign.Builder feignBuilder, FeignContext context, Target.HardCodedTarget<T> target) {
        //获取spring中已经创建的feign代理类
        T instance = proxy.target(factory, feignBuilder, context, target);

        // 部分接口代理到本地
        if (needProxy(target.name())) {
            //生成自定义InvocationHandler，控制如何查找本地接口
            return (T) Proxy.newProxyInstance(target.type().getClassLoader(),
                    new Class<?>[]{target.type()},
                    new LocalBeanTarget(target.type(), instance, properties));
        }

        return instance;
    }

    /**
     * A null or empty set proxies nothing, and a "*" entry proxies every client, even one with a
     * blank name. Otherwise only an exact name match counts: with {"order", "*"} a blank name
     * returns true, while with {"order"} it returns false.
     */
    private boolean needProxy(String targetName) {
        if(CollUtil.isEmpty(this.localServiceIds)) {
            return false;
        }

        boolean proxyAll = localServiceIds.stream().anyMatch(s -> "*".equals(s));
        if(proxyAll) {
            return true;
        }

        if(CharSequenceUtil.isBlank(targetName)) {
            return false;
        }

        return this.localServiceIds.contains(targetName);
    }


    /**
     * Resolves the local target lazily and caches it in bean/initialized, so the bean lookup runs
     * at most once after the context is ready.
     */
    static class LocalBeanTarget implements InvocationHandler {
        private static final Logger log = LoggerFactory.getLogger(LocalBeanTarget.class);

        //feign 客户端接口
        private final Class<?> feignClientInterface;
        //spring中的feign proxy
        private final Object feignProxy;
        //配置参数
        private final CloudtOpenFeignProperties properties;

        //真实找到的接口实现实例（bean）
        private Object bean = null;
        //是否已经初始化，初始化后将 bean 设置为实际上的实例
        private boolean initialized = false;

        public LocalBeanTarget(Class<?> clazz, Object feignInstance, CloudtOpenFeignProperties properties) {
            feignClientInterface = clazz;
            feignProxy = feignInstance;
            this.properties = properties;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals":
                    try {
                        // Equality compares invocation handlers. If the argument is not a JDK
                        // proxy, getInvocationHandler throws IllegalArgumentException, which
                        // becomes false.
                        Object otherHandler =
                                args.length > 0 && args[0] != null ? Proxy.getInvocationHandler(args[0]) : null;
                        return equals(otherHandler);
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                case "hashCode":
                    return hashCode();
                case "toString":
                    return "cloudtFeignClient_local_" + feignClientInterface.getName();
                default:
                    // Only an explicit false disables local calls. A null directLocal fails this
                    // check and goes on down the local path.
                    if(Boolean.FALSE.equals(properties.getDirectLocal())) {
                        //如果非直接本地调用，直接返回spring的 feign代理类来执行
                        return invokeFeign(method, args);
                    }

                    if (initialized) {
                        // 如果已经初始化，直接执行逻辑
                        return invokeLocal(bean, method, args);
                    }

                    // Before the context is ready the call goes remote without setting
                    // initialized, so the bean lookup is tried again on the next call.
                    if (!SpringContextHolder.initialized()) {
                        // 如果spring还没有初始化 就返回spring的 feign代理类来执行
                        return invokeFeign(method, args);
                    }

                    // The Feign client itself is also a bean of this interface, but its unwrapped
                    // target is a JDK Proxy. The first bean whose unwrapped target is not a Proxy
                    // is taken as the local implementation.
                    for (Map.Entry<String, ?> entry : SpringContextHolder.getBeans(feignClientInterface).entrySet()) {
                        //如果找到target object 不是 feign proxy 的话，那么这个bean就是我们要找的本地实现类
                        if(!(ProxyUtil.getTargetBeanForSpring(entry.getValue()) instanceof Proxy)) {
                            bean = entry.getValue();
                            initialized = true;
                            log.info("{} used local bean：{}", feignClientInterface.getName(), entry.getKey());
                            break;
                        }
                    }
                    // The Feign client is cached as the target when no local bean exists, so later
                    // calls skip the scan and still get invokeLocal's error handling.
                    if(!initialized) {
                        // 如果没有找到，则初始化为feignProxy
                        bean = this.feignProxy;
                        initialized = true;
                    }

                    return invokeLocal(bean, method, args);
            }
        }

        /**
         * The InvocationTargetException is unwrapped so that callers see the Feign client's own
         * exception.
         */
        private Object invokeFeign(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(feignProxy, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private Object invokeLocal(Object bean, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
            args = transformArgsForInvokeLocal(args);

            // Errors are returned as results only when throwOnFailure is explicitly false and the
            // declared return type can hold an ApiResult (ApiResult itself or a supertype such as
            // Object). A null setting takes the throwing branch.
            if(Boolean.FALSE.equals(properties.getThrowOnFailure()) && method.getReturnType().isAssignableFrom(ApiResult.class)) {
                //调用本地异常 log打印异常，通过 ApiResult返回异常
                try {
                    return method.invoke(bean, args);
                } catch (Throwable e) {
                    Throwable exp = getTargetException(e);
                    log.error("调用RPC接口异常：", exp);
                    if(exp instanceof BusinessException businessException) {
                        // A BusinessException without a code is reported with ApiCode.FAIL's code.
                        Integer errorCode = ObjectUtil.defaultIfNull(businessException.getCode(), ApiCode.FAIL.getCode());
                        return ApiResult.fail(errorCode, businessException.getMessage());
                    } else {
                        return ApiResult.fail(exp.getMessage());
                    }
                }
            } else { // 本地调用打印异常，抛出异常
                try {
                    return method.invoke(bean, args);
                } catch (Throwable e) {
                    Throwable e1 = getTargetException(e);
                    log.error("调用RPC接口异常：", e1);
                    // Any other failure is logged, then rethrown after ExceptionsUtil.normalize,
                    // with "服务异常" as the default message.
                    throw ExceptionsUtil.normalize(e1, "服务异常");
                }
            }
        }

        /**
         * Starts from e's cause and skips nested ReflectiveOperationException layers. For example,
         * an InvocationTargetException wrapping an IllegalStateException yields the
         * IllegalStateException.
         */
        private Throwable getTargetException(Throwable e) {
            Throwable cause = e.getCause();
            while (cause != null) {
                if(cause instanceof ReflectiveOperationException) {
                    cause = cause.getCause();
                } else {
                    break;
                }
            }
            return cause;
        }

        /**
         * 细化各种参数，以使用系统统一参数
         * @param args 参数
         * @return 转换后参数
         */
        private Object[] transformArgsForInvokeLocal(Object[] args) {
            // Null or empty argument arrays are returned as they are.
            if(ArrayUtil.isEmpty(args)) {
                return args;
            }

            for (Object arg : args) {
                // Each QueryParam has its current value passed back through its own setter before
                // the local call. Other arguments, and the array itself, stay unchanged.
                if (arg instanceof QueryParam queryParam) {
                    queryParam.setCurrent(queryParam.getCurrent());
                }
            }
            return args;
        }
    }
}
