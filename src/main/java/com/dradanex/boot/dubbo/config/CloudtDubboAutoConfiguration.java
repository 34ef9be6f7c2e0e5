package com.dradanex.boot.dubbo.config;

import com.dradanex.boot.dubbo.config.handler.DubboExceptionTranslate;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dubbo自动配置：Dubbo异常转为{@link com.dradanex.cloudt.common.base.ApiResult}
 * <p>
 * 用户、租户、跟踪号的传递由Dubbo过滤器完成（META-INF/dubbo/org.apache.dubbo.rpc.Filter）
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = "org.apache.dubbo.rpc.RpcException")
public class CloudtDubboAutoConfiguration {

    /**
     * Dubbo异常处理器，由全局异常处理使用
     *
     * @return 异常处理器
     */
    @Bean
    @ConditionalOnMissingBean
    public DubboExceptionTranslate dubboExceptionTranslate() {
        return new DubboExceptionTranslate();
    }
}
