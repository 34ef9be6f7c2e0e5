package com.dradanex.boot.log;

import com.dradanex.boot.log.config.OperationLogDefaultConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * @Description: 业务日志自动配置类；缺省配置
 */
@Import(value = {
        OperationLogDefaultConfig.class
})
@Order(99)
@ConditionalOnProperty(
        prefix = "elitesland.log.operation-log",
        name = "enabled",
        havingValue = "false",
        matchIfMissing = true)
public class CloudOperationLogDefaultAutoConfiguration {
}
