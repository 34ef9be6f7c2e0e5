package com.dradanex.boot.log.config;

import com.dradanex.boot.log.operationlog.OperationLogMqMessageDefaultServiceImpl;
import com.dradanex.boot.log.operationlog.OperationLogMqMessageService;

import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

public class OperationLogDefaultConfig {

    private final Environment environment;

    public OperationLogDefaultConfig(Environment environment) {
        this.environment = environment;
    }

    @Bean
    public OperationLogMqMessageService operationLogMqMessageService() {
        return new OperationLogMqMessageDefaultServiceImpl(environment);
    }

}
