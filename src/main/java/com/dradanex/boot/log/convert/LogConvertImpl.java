/*
 * Maps the access-log and login-log BOs to their persistence entities by copying same-named
 * properties one by one. A null BO yields null. Any entity property not copied here keeps whatever
 * value a new entity starts with.
 */
package com.dradanex.boot.log.convert;

import com.dradanex.boot.log.model.bo.AccessLogBO;
import com.dradanex.boot.log.model.bo.LoginLogBO;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;

/**
 * Implements both `LogConvert` overloads. `LogConvert.INSTANCE` obtains it through
 * `Mappers.getMapper`.
 */
public class LogConvertImpl implements LogConvert {
    @Override
    public AccessLogEntity toEntity(AccessLogBO logBO) {
        // A null BO gives a null entity rather than an empty one, so callers must handle null.
        if (logBO == null) {
            return null;
        }

        AccessLogEntity accessLogEntity = new AccessLogEntity();

        accessLogEntity.setRequestTime(logBO.getRequestTime());
        accessLogEntity.setResponseTime(logBO.getResponseTime());
        accessLogEntity.setUserAgent(logBO.getUserAgent());
        accessLogEntity.setMethod(logBO.getMethod());
        accessLogEntity.setReqContentType(logBO.getReqContentType());
        accessLogEntity.setUri(logBO.getUri());
        accessLogEntity.setOperation(logBO.getOperation());
        accessLogEntity.setReqIp(logBO.getReqIp());
        accessLogEntity.setReqOuterIp(logBO.getReqOuterIp());
        accessLogEntity.setQueryParams(logBO.getQueryParams());
        accessLogEntity.setResultCode(logBO.getResultCode());
        accessLogEntity.setMsg(logBO.getMsg());
        // Besides the twelve request fields shared with the login mapping, access logs also carry
        // the trace and thread identifiers.
        accessLogEntity.setTraceId(logBO.getTraceId());
        accessLogEntity.setThreadId(logBO.getThreadId());

        return accessLogEntity;
    }

    @Override
    public LoginLogEntity toEntity(LoginLogBO logBO) {
        if (logBO == null) {
            return null;
        }

        LoginLogEntity loginLogEntity = new LoginLogEntity();

        loginLogEntity.setRequestTime(logBO.getRequestTime());
        loginLogEntity.setResponseTime(logBO.getResponseTime());
        loginLogEntity.setUserAgent(logBO.getUserAgent());
        loginLogEntity.setMethod(logBO.getMethod());
        loginLogEntity.setReqContentType(logBO.getReqContentType());
        loginLogEntity.setUri(logBO.getUri());
        loginLogEntity.setOperation(logBO.getOperation());
        loginLogEntity.setReqIp(logBO.getReqIp());
        loginLogEntity.setReqOuterIp(logBO.getReqOuterIp());
        loginLogEntity.setQueryParams(logBO.getQueryParams());
        loginLogEntity.setResultCode(logBO.getResultCode());
        loginLogEntity.setMsg(logBO.getMsg());
        // Login entities take the login method, type and terminal in place of the trace and thread
        // identifiers. The identifiers are not set on this entity.
        loginLogEntity.setLoginMethod(logBO.getLoginMethod());
        loginLogEntity.setLoginType(logBO.getLoginType());
        loginLogEntity.setTerminal(logBO.getTerminal());

        return loginLogEntity;
    }
}
