package com.dradanex.boot.log.config;

import com.dradanex.boot.log.operationlog.DynamicMessageService;
import com.dradanex.boot.log.operationlog.OperationLogMqMessageService;
import com.dradanex.boot.log.operationlog.OperationLogMqMessageServiceImpl;

import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;

/**
 * 日志组件配置
 */
public class OperationLogConfig {

    private final Environment environment;
    private final TaskExecutor taskExecutor;
    private final StreamBridge streamBridge;

    public OperationLogConfig(Environment environment, TaskExecutor taskExecutor, StreamBridge streamBridge) {
        this.environment = environment;
        this.taskExecutor = taskExecutor;
        this.streamBridge = streamBridge;
    }

    @Bean
    public DynamicMessageService dynamicMessageService() {
        return new DynamicMessageService(streamBridge);
    }

    /**
     * 操作日志MQ消息发送服务接口
     *
     * @return {@link OperationLogMqMessageService}
     */
    @Bean
    public OperationLogMqMessageService operationLogMqMessageService(DynamicMessageService dynamicMessageService) {
        return new OperationLogMqMessageServiceImpl(dynamicMessageService, environment, taskExecutor);
    }

}
