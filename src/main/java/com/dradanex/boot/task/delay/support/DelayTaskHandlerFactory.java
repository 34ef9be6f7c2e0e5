/*
 * Once Spring has injected the context and called afterPropertiesSet, this collects every
 * DelayTaskHandler bean and indexes it under each type from its supportType. It then hands that
 * same map to every DelayTaskListener bean. The context must already be set when
 * afterPropertiesSet runs, and the Spring bean lifecycle calls them in that order. If either the
 * handlers or the listeners are absent, nothing is registered.
 */
package com.dradanex.boot.task.delay.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.task.delay.common.DelayTaskHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.util.CollectionUtils;

public class DelayTaskHandlerFactory implements ApplicationContextAware, InitializingBean {

    private static final Logger logger = CloudtBootLoggerFactory.JOB_DELAY.getLogger(DelayTaskHandlerFactory.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        loadServices();
    }

    private void loadServices() {

        // 获取处理器实例
        Collection<DelayTaskHandler> handlers = applicationContext.getBeansOfType(DelayTaskHandler.class).values();
        // With no handlers there is nothing to route, so listeners never receive a map.
        if (CollUtil.isEmpty(handlers)) {
            logger.debug("未获取到延时任务的处理器");
            return;
        }
        // 获取监听器实例
        Collection<DelayTaskListener> taskListeners = applicationContext.getBeansOfType(DelayTaskListener.class).values();
        if (CollectionUtils.isEmpty(taskListeners)) {
            logger.debug("未获取到有效的延时处理服务");
            return;
        }

        Map<String, Set<DelayTaskHandler>> handlerMap = new HashMap<>(64);
        handlers.forEach(handler -> {
            String[] types = handler.supportType();
            // A handler whose type array is null or empty fails startup here.
            Assert.notEmpty(types, "延时任务处理器【{}】未配置supportType", handler.getClass().getName());
            for (String type : types) {
                // Sets drop duplicates, and a handler listing several types lands in each set,
                // e.g. handler h with types {"a","b"} gives a→{h} and b→{h}.
                handlerMap.computeIfAbsent(type, key -> new HashSet<>(8)).add(handler);
            }
        });
        // 将处理器注册到各监听器
        taskListeners.forEach(listener -> listener.registerHandler(handlerMap));
    }
}
