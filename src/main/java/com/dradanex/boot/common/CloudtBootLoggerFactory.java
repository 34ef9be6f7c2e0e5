package com.dradanex.boot.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 框架日志工厂
 * <p>
 * 按模块划分logger名称，便于按模块配置日志级别及输出，logger名称格式：cloudt.{模块}.{类名}
 */
public enum CloudtBootLoggerFactory {
    BOOT("boot"),
    CACHE_REDIS("cache.redis"),
    DATASOURCE_MULTI("datasource.multi"),
    DB_VERSION_FLYWAY("db.version.flyway"),
    EXCEL("excel"),
    EXCEL_EXPORT("excel.export"),
    EXCEL_IMPORT("excel.import"),
    JOB_DELAY("job.delay"),
    JOB_RETRY("job.retry"),
    LOG("log"),
    LOG_ACCESS("log.access"),
    LOG_OPERATION("log.operation"),
    MQ("mq"),
    MQ_MSGCHANNEL("mq.msgchannel"),
    MQ_REDIS("mq.redis"),
    REPO("repo"),
    REPO_BS("repo.bs"),
    REPO_JPA("repo.jpa"),
    REPO_MYBATIS("repo.mybatis"),
    RPC_DUBBO("rpc.dubbo"),
    RPC_OPENFEIGN("rpc.openfeign"),
    SECURITY("security"),
    SECURITY_DATA("security.data"),
    SPI("spi"),
    TENANT("tenant"),
    TENANT_TRANSACTION("tenant.transaction"),
    THREAD_POOL("threadpool"),
    WEB_SIGN("web.sign"),
    ;

    private static final String PREFIX = "cloudt.";

    private final String module;

    CloudtBootLoggerFactory(String module) {
        this.module = module;
    }

    /**
     * 获取logger
     *
     * @param clazz 使用的类
     * @return logger
     */
    public Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(getLoggerName(clazz));
    }

    /**
     * 获取logger名称
     *
     * @param clazz 使用的类
     * @return logger名称
     */
    public String getLoggerName(Class<?> clazz) {
        return PREFIX + module + "." + clazz.getSimpleName();
    }
}
