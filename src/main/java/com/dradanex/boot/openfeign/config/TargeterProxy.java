/*
 * Wraps Feign clients so that calls to selected services can be served by an in-process Spring
 * bean implementing the same interface instead of going over HTTP. target always builds the real
 * Feign client through the delegate, then, when the client name is in the local set or the set
 * holds *, returns a JDK dynamic proxy whose LocalBeanTarget handler decides per call. The handler
 * looks up the local bean lazily on first use once the Spring context is ready, caches it, and
 * falls back to the Feign client when no non-proxy bean exists. Local calls get exception handling
 * that can turn failures into ApiResult.fail values.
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

class TargeterProxy implements Targeter {

    /**
     * Delegate that builds the plain Feign client; its result is either returned directly or
     * wrapped.
     */
    private final Targeter proxy;

    /**
     * Service names to route locally: * means every client, and null or empty means none.
     */
    private final Set<String> localServiceIds;

    private final CloudtOpenFeignProperties properties;

    public TargeterProxy(Targeter proxy, Set<String> localServiceIds, CloudtOpenFeignProperties properties) {
        this.proxy = proxy;
        this.localServiceIds = localServiceIds;
        this.properties = properties;
    }

    @Override
    public <T> T target(FeignClientFactoryBean factory, Feign.Builder feign, FeignContext context, Target.HardCodedTarget<T> target) {
        T instance = proxy.target(factory, feign, context, target);
        // The proxy implements only the client interface and uses that interface's class loader;
        // the cast to T is unchecked.
        return (T) (needProxy(target.name()) ? Proxy.newProxyInstance(target.type().getClassLoader(),
                new Class[]{target.type()},
                new LocalBeanTarget(target.type(), instance, properties)) : instance);
    }

    private boolean needProxy(String targetName) {
        if (CollUtil.isEmpty(localServiceIds)) {
            return false;
        }
        // A * entry is checked before the blank-name test, so even clients without a name get
        // wrapped.
        boolean proxyAll = localServiceIds.stream().anyMatch(id -> "*".equals(id));
        if (proxyAll) {
            return true;
        }
        if (CharSequenceUtil.isBlank(targetName)) {
            return false;
        }
        // Exact, case-sensitive match on the Feign client name.
        return localServiceIds.contains(targetName);
    }

    /**
     * 使用代理后：
     * - 如果调用方与接口方同一台机器，使用本地bean接口
     * - 如果非同一台机器，使用feign客户端
     */
    static class LocalBeanTarget implements InvocationHandler{

        private static final Logger log = LoggerFactory.getLogger(LocalBeanTarget.class);

        /**
         * feign接口类型
         */
        private final Class<?> feignClientInterface;

        /**
         * openfeign客户端接口
         */
        private final Object feignProxy;

        private final CloudtOpenFeignProperties properties;

        /**
         * 本地bean，只能是同服务下的同一个接口
         */
        private Object bean = null;

        /**
         * Once set it is never reset, so the chosen target is fixed for the life of this handler.
         */
        private boolean initialized = false;

        public LocalBeanTarget(Class<?> clazz, Object feignProxy, CloudtOpenFeignProperties properties) {
            this.feignClientInterface = clazz;
            this.feignProxy = feignProxy;
            this.properties = properties;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals":
                    try {
                        // Another proxy counts as equal only if it shares this very handler
                        // instance; a non-proxy argument makes getInvocationHandler throw
                        // IllegalArgumentException, answered with false.
                        Object otherHandler = args.length > 0 && args[0] != null ? Proxy.getInvocationHandler(args[0]) : null;
                        return this.equals(otherHandler);
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                case "hashCode":
                    return this.hashCode();
                case "toString":
                    // Answered here with a fixed prefix and never forwarded to a bean or to Feign.
                    return "cloudtFeignClient_local_" + feignClientInterface.getName();
                default:
                    break;
            }
            // Only an explicit FALSE forces Feign; a null directLocal setting is treated as
            // enabled.
            if (Boolean.FALSE.equals(properties.getDirectLocal())) { // 配置要求只使用feign客户端时
                return invokeFeign(method, args);
            } else {
                // The cached target may be the Feign client itself; it still goes through
                // invokeLocal and its exception handling.
                if (initialized) {
                    return invokeLocal(bean, method, args);
                }
                // Before the context is ready, calls go to Feign and nothing is cached, so the
                // lookup is retried on the next call.
                if (!SpringContextHolder.initialized()) {
                    return invokeFeign(method, args);
                }
                for (Map.Entry<String, ?> entry : SpringContextHolder.getBeans(feignClientInterface).entrySet()) {
                    // Takes the first bean, in the map's order, that
                    // ProxyUtil.getTargetBeanForSpring does not resolve to a JDK Proxy; Feign
                    // client proxies, including this one, are skipped this way.
                    if (!(ProxyUtil.getTargetBeanForSpring(entry.getValue()) instanceof Proxy)) { // 非代理类
                        this.bean = entry.getValue();
                        this.initialized = true;
                        log.info("{} used local bean：{}", feignClientInterface.getName(), entry.getKey());
                        break;
                    }
                }
                // With no match the Feign client is cached as the target, so the bean search is
                // not repeated.
                if (!initialized) { // 如果没有找到，使用代理
                    this.bean = feignProxy;
                    this.initialized = true;
                }
                return invokeLocal(bean, method, args);
            }
        }

        private Object invokeFeign(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(feignProxy, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the client's own exception.
                throw e.getTargetException();
            }
        }

        private Object invokeLocal(Object bean, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
            args = transformArgsForInvokeLocal(args);
            // Wrapping applies only when throwOnFailure is explicitly FALSE and the declared
            // return type can hold an ApiResult: a method returning ApiResult gets a fail result,
            // while one returning String still has the exception rethrown.
            if (Boolean.FALSE.equals(properties.getThrowOnFailure()) && method.getReturnType().isAssignableFrom(ApiResult.class)) { // 需要包装结果
                try {
                    return method.invoke(bean, args);
                } catch (Throwable e) {
                    Throwable exp = getTargetException(e);
                    log.error("调用RPC接口异常：", exp);
                    if (exp instanceof BusinessException) { // 如果是业务异常
                        BusinessException businessException = (BusinessException) exp;
                        // A business exception without a code falls back to the ApiCode.FAIL code.
                        Integer errorCode = ObjectUtil.defaultIfNull(businessException.getCode(), ApiCode.FAIL.getCode());
                        return ApiResult.fail(errorCode, businessException.getMessage());
                    }
                    // Any other exception becomes a fail result that carries only its message.
                    return ApiResult.fail(exp.getMessage());
                }
            } else {
                try {
                    return method.invoke(bean, args);
                } catch (Throwable e) {
                    log.error("调用RPC接口异常：", e);
                    // The unwrapped cause is passed to ExceptionsUtil.normalize with a fallback
                    // message, and the result is thrown.
                    throw ExceptionsUtil.normalize(getTargetException(e), "服务异常");
                }
            }
        }

        /**
         * Starts from e's cause and skips any further ReflectiveOperationException layers.
         * Example: an InvocationTargetException wrapping a BusinessException yields that
         * BusinessException; a chain with no non-reflective cause yields null.
         */
        private Throwable getTargetException(Throwable e) {
            Throwable cause = e.getCause();
            while (cause != null && (cause instanceof ReflectiveOperationException)) {
                cause = cause.getCause();
            }
            return cause;
        }

        private Object[] transformArgsForInvokeLocal(Object[] args) {
            // Null or empty arguments, as for no-argument methods, are returned as they are.
            if (ArrayUtil.isEmpty(args)) {
                return args;
            }
            // transform Page for invoke local handler
            for (Object arg : args) {
                if (arg instanceof QueryParam) {
                    QueryParam param = (QueryParam)arg;
                    // Each QueryParam argument has its current value passed back through
                    // setCurrent before the local call; the objects are changed in place and the
                    // same array is returned.
                    param.setCurrent(param.getCurrent());
                }
            }
            return args;
        }
    }

}
