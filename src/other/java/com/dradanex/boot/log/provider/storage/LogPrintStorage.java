/*
 * Writes each access and login log as JSON to the application log at INFO level instead of storing
 * it. Both expiry hooks are empty because nothing is kept that could be deleted.
 */
package com.dradanex.boot.log.provider.storage;

import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;

import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 本地日志打印处理
 *
 **/
public class LogPrintStorage extends AbstractLogStorage {

    private static final Logger log = LogManager.getLogger(LogPrintStorage.class);

    public LogPrintStorage(LogProperties logProperties) {
        super(logProperties);
    }

    /**
     * The lambda is a Log4j supplier, so obj2Json runs only when INFO is enabled for this logger;
     * otherwise serialization is skipped entirely.
     */
    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
        // 采用JDK8新特性提高输出性能
        log.info("Access-Log: {}", () -> obj2Json(accessLogEntity));
    }

    @Override
    public void saveLoginLog(LoginLogEntity loginLogEntity) {
        // 采用JDK8新特性提高输出性能
        log.info("Login-Log: {}", () -> obj2Json(loginLogEntity));
    }

    /**
     * Printed lines belong to the logging system's own files, so expiry here removes nothing.
     */
    @Override
    public void removeExpiredAccessLog(LocalDateTime expiredTime) {
        // 无持久化方式，不自动删除日志
    }

    @Override
    public void removeExpiredLoginLog(LocalDateTime expiredTime) {
        // 无持久化方式，不自动删除日志
    }
}
