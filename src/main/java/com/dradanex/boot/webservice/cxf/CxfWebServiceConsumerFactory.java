/*
 * Builds Apache CXF client proxies for interfaces annotated WebServiceConsumer. createConsumer
 * chooses between two strategies by the annotation's javaServer flag. One is a JAX-WS proxy bound
 * to the interface as its service class. The other is a JDK dynamic proxy that forwards each call
 * to a CXF dynamic client created from the WSDL at the endpoint. Both resolve the endpoint the
 * same way, preferring a configured addressKey over a literal address.
 */
package com.dradanex.boot.webservice.cxf;

import com.dradanex.boot.webservice.core.AbstractWebServiceConsumerRegistrar;
import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebMethod;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 说明： cxf工厂类
 */
@ConditionalOnClass(JaxWsProxyFactoryBean.class)
public class CxfWebServiceConsumerFactory extends AbstractWebServiceConsumerRegistrar {

    private static final Logger log = LogManager.getLogger(CxfWebServiceConsumerFactory.class);

    @Override
    public Object createConsumer(@NonNull Class<?> interFaceType, String beanName, @NonNull WebServiceConsumer serviceConsumerAnnotation) {
        if (serviceConsumerAnnotation.javaServer()) {
            return createStaticProxy(interFaceType, beanName, serviceConsumerAnnotation);
        } else {
            return createDynamicProxy(interFaceType, beanName, serviceConsumerAnnotation);
        }
    }

    private Object createDynamicProxy(Class<?> interFaceType, String beanName, WebServiceConsumer serviceConsumerAnnotation) {
        // JaxWsDynamicClientFactory 解析wsdl创建
        final Client client = JaxWsDynamicClientFactory.newInstance()
                .createClient(resolveEndpointAddress(serviceConsumerAnnotation, beanName));
        // Maps "interface name#method name" to an operation name and is shared by all calls on
        // this proxy. Overloaded methods share one key, so they all resolve to the same operation.
        final Map<String, String> cache = new ConcurrentHashMap<>(128);
        // Each interface call passes its arguments positionally to the resolved operation and
        // returns only the first element of the reply array.
        InvocationHandler invocationHandler = (o, method, objects) -> firstResult(client.invoke(cache.computeIfAbsent(
                interFaceType.getName() + "#" + method.getName(),
                k -> {
                    // A WebMethod annotation with a non-empty operationName overrides the Java
                    // name: a method query annotated with operationName "QueryOrder" invokes
                    // QueryOrder.
                    WebMethod webMethod = method.getAnnotation(WebMethod.class);
                    if (webMethod != null && StringUtils.hasText(webMethod.operationName())) {
                        return webMethod.operationName();
                    } else {
                        return method.getName();
                    }
                }),
                objects));

        return Proxy.newProxyInstance(interFaceType.getClassLoader(),
                new Class[]{interFaceType},
                invocationHandler);
    }

    private static Object firstResult(Object[] results) {
        // A null or empty reply array yields null; any reply parts after the first are dropped.
        return results == null || results.length == 0 ? null : results[0];
    }

    private Object createStaticProxy(Class<?> interFaceType, String beanName, WebServiceConsumer serviceConsumerAnnotation) {
        JaxWsProxyFactoryBean proxyFactoryBean = new JaxWsProxyFactoryBean();
        // The interface itself serves as the service class, and the object returned by create
        // implements it directly.
        proxyFactoryBean.setServiceClass(interFaceType);
        String endpointAddress = resolveEndpointAddress(serviceConsumerAnnotation, beanName);
        proxyFactoryBean.setAddress(resolveEndpointAddress(serviceConsumerAnnotation, beanName));
        log.info("WebService静态代理客户端【{}】绑定地址：{}", beanName, endpointAddress);
        return proxyFactoryBean.create();
    }

    /**
     * addressKey takes precedence: when it has text, the value resolveAddress returns for it must
     * also have text, or an IllegalArgumentException names the key. Only when addressKey is empty
     * is the literal address used, and it must also be non-empty.
     */
    private String resolveEndpointAddress(WebServiceConsumer serviceConsumerAnnotation, String beanName) {
        if (StringUtils.hasText(serviceConsumerAnnotation.addressKey())) {
            String address = resolveAddress(serviceConsumerAnnotation.addressKey());
            Assert.hasText(address, serviceConsumerAnnotation.addressKey() + "未配置");
            return address;
        } else {
            Assert.hasText(serviceConsumerAnnotation.address(), beanName + "的addressKey()和address()至少配置一个");
            return serviceConsumerAnnotation.address();
        }

    }
}
