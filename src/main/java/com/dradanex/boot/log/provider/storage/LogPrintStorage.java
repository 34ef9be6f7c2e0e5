/*
 * Implements the log storage contract without keeping anything. Access and login entries are
 * turned into JSON by the inherited obj2Json and written at info level to this class's SLF4J
 * logger. Both expiry-removal methods do nothing, because no records are stored.
 */
package com.dradanex.boot.log.provider.storage;

import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 非持久化日志服务，即打印到控制台的日志服务
 *
 */
public class LogPrintStorage extends AbstractLogStorage {

    private final static Logger logger = LoggerFactory.getLogger(LogPrintStorage.class);

    /**
     * The properties are only passed to the parent constructor; this class reads none of them
     * itself.
     */
    public LogPrintStorage(LogProperties logProperties) {
        super(logProperties);
    }

    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
        logger.info("Access-Log: {}", obj2Json(accessLogEntity));
    }

    @Override
    public void saveLoginLog(LoginLogEntity loginLogEntity) {
        logger.info("Login-Log: {}", obj2Json(loginLogEntity));
    }

    @Override
    public void removeExpiredAccessLog(LocalDateTime expiredTime) {
        // 非持久化方式，不做删除动作
    }

    @Override
    public void removeExpiredLoginLog(LocalDateTime expiredTime) {
        // 非持久化方式，不做删除动作
    }

}
