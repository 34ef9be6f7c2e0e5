/*
 * Contract for persisting a log entity and for deleting entities of a given class that are older
 * than a cutoff time.
 */
package com.dradanex.boot.log.common;

import java.time.LocalDateTime;

/**
 * <p>Title: LogStorable</p>
 * <p>Description: 日志存储接口 </p>
 *
 */
public interface LogStorable {

    void storage(Object entity);

    void clearExpired(Class<?> entityCls, LocalDateTime expirationTime);
}
