/*
 * Registers the business operation log aspect as a Spring bean only when the property
 * elitesland.log.operation-log-aspect.enabled is set to true; otherwise this class adds no beans.
 */
package com.dradanex.boot.log;

import com.dradanex.boot.log.interceptor.BusinessOperationAspect;
import com.dradanex.boot.log.service.OperationLogMqMessageService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * @Description: 业务日志AOP设置自动配置类；满足配置则自动装入
 */
@ConditionalOnProperty(
        prefix = "elitesland.log.operation-log-aspect",
        name = "enabled",
        havingValue = "true")
@Order(100)
public class CloudOperationLogAspectAutoConfiguration {
    /**
     * Spring supplies the OperationLogMqMessageService parameter from the context, so that bean
     * must exist when this condition holds.
     */
    @Bean
    BusinessOperationAspect businessOperationLogAspect(OperationLogMqMessageService operationLogService) {
        // The aspect gets that service through its constructor.
        return new BusinessOperationAspect(operationLogService);
    }
}
