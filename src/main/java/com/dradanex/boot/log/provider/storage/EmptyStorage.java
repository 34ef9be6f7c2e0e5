/*
 * Each overridden storage and cleanup hook is empty, so logs handed to this storage are dropped
 * and nothing is ever deleted.
 */
package com.dradanex.boot.log.provider.storage;

import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;

import java.time.LocalDateTime;

/**
 * 无日志持久化处理
 *
 **/
public class EmptyStorage extends AbstractLogStorage {

    /**
     * Null properties are passed to the base class because none of the overrides below read any
     * configuration.
     */
    public EmptyStorage() {
        super(null);
    }

    @Override
    public void storage(Object log) {
    }

    @Override
    public void clearExpired(Class<?> logType, LocalDateTime expiredTime) {
    }

    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
    }

    @Override
    public void saveLoginLog(LoginLogEntity loginLogEntity) {
    }

    @Override
    public void removeExpiredAccessLog(LocalDateTime expiredTime) {
    }

    @Override
    public void removeExpiredLoginLog(LocalDateTime expiredTime) {
    }
}
