/*
 * Publishes each bean carrying the WebServiceProvider annotation once the application has started.
 * run looks the beans up in the injected context and checks each annotation's path. It then hands
 * the bean, its name and the annotation to publish2 from WebServiceProviderPublisher. Spring must
 * call both setters before run, because run reads the context; the properties field is kept for
 * subclasses.
 */
package com.dradanex.boot.webservice.core;

import com.dradanex.boot.webservice.WebServiceProperties;
import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceProvider;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * 说明：启动后发布带有WebServiceProvider注解的服务
 */
public abstract class AbstractWebServiceProviderRunner
        implements WebServiceProviderPublisher, ApplicationRunner {

    private static final Logger log = LogManager.getLogger(AbstractWebServiceProviderRunner.class);

    protected WebServiceProperties properties;
    protected ApplicationContext applicationContext;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(WebServiceProvider.class);

        // An empty result only logs a message; the loop then does nothing and startup carries on.
        if (beans.isEmpty()) {
            log.info("未找到有效的WebService服务提供者");
        }

        WebServiceProvider providerAnnotation;
        for (Map.Entry<String, Object> bean : beans.entrySet()) {
            providerAnnotation = bean.getValue().getClass().getAnnotation(WebServiceProvider.class);
            // An empty path, or one without a leading slash such as "ws/order", makes Assert throw
            // IllegalArgumentException out of run. That bean, and every bean after it in iteration
            // order, is then left unpublished.
            Assert.hasText(providerAnnotation.path(), bean.getKey() + "的address未配置");
            Assert.isTrue(providerAnnotation.path().startsWith("/"), bean.getKey() + "的address需要以/开头");
            publish2(bean.getValue(), bean.getKey(), providerAnnotation);

            log.info("发布接口{} -> {}", bean.getKey(), providerAnnotation.path());
        }
    }

    @Autowired
    public void setProperties(WebServiceProperties properties) {
        this.properties = properties;
    }

    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
