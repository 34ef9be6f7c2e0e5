/*
 * Turns access-log and login-log business objects into entities and hands them to abstract save
 * methods that subclasses implement, and routes expiry cleanup to the matching abstract remove
 * method by log class. On the way, fillBaseEntity works out the shared columns: a new id, the
 * elapsed time, values from the token's claims, the browser name, the request body as JSON, the
 * server instance data, a success flag and a length-limited stack trace. One ObjectMapper is built
 * in the constructor and used by every JSON conversion.
 */
package com.dradanex.boot.log.provider.storage;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.convert.LogConvert;
import com.dradanex.boot.log.model.bo.AccessLogBO;
import com.dradanex.boot.log.model.bo.BaseRequestLogBO;
import com.dradanex.boot.log.model.bo.LoginLogBO;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.BaseRequestLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;
import com.dradanex.boot.provider.IdFactory;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.boot.util.JwtUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 抽象日志持久化
 * </p>
 */
public abstract class AbstractLogStorage implements LogStorable {
    private static final Logger logger = CloudtBootLoggerFactory.LOG.getLogger(AbstractLogStorage.class);
    protected final ObjectMapper objectMapper;
    protected static final LogConvert CONVERT = LogConvert.INSTANCE;
    protected final LogProperties logProperties;

    /**
     * Subclasses depend on logProperties being assigned here, because their own constructor bodies
     * read it after super returns.
     */
    protected AbstractLogStorage(LogProperties logProperties) {
        this.logProperties = logProperties;
        this.objectMapper = buildObjectMapper();
    }

    @Override
    public void storage(Object log) {
        // A null log is ignored, and so is any object that is neither an AccessLogBO nor a
        // LoginLogBO.
        if (log == null) {
            return;
        }

        if (log instanceof AccessLogBO) {
            AccessLogEntity entity = toEntity((AccessLogBO) log);
            this.saveAccessLog(entity);
        } else if (log instanceof LoginLogBO) {
            LoginLogEntity entity = toEntity((LoginLogBO) log);
            this.saveLoginLog(entity);
        }
    }

    @Override
    public void clearExpired(Class<?> logType, LocalDateTime expiredTime) {
        Assert.notNull(expiredTime, "过期时间为空");
        // The classes are compared by identity, so a subclass of either BO class matches neither
        // branch and nothing is removed; a null expiredTime fails the Assert before any dispatch.
        if (logType == AccessLogBO.class) {
            this.removeExpiredAccessLog(expiredTime);
        } else if (logType == LoginLogBO.class) {
            this.removeExpiredLoginLog(expiredTime);
        }
    }

    /**
     * 存储接口日志
     *
     * @param accessLogEntity 接口日志
     */
    public abstract void saveAccessLog(AccessLogEntity accessLogEntity);

    /**
     * Receives a login entity that toEntity has already completed, including the user detail JSON.
     */
    public abstract void saveLoginLog(LoginLogEntity loginLogEntity);

    /**
     * 清理指定时间之前的接口日志
     *
     * @param expiredTime 需要删除的时间，此时间之前的数据会被删除
     */
    public abstract void removeExpiredAccessLog(LocalDateTime expiredTime);

    /**
     * Counterpart of removeExpiredAccessLog for login logs, with the same meaning for expiredTime.
     */
    public abstract void removeExpiredLoginLog(LocalDateTime expiredTime);

    /**
     * 生成id
     *
     * @return 返回生成的id
     */
    protected Long generateId() {
        return IdFactory.generateLong();
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj Object对象
     * @return Json字符串
     */
    protected String obj2Json(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj.getClass().isPrimitive()) {
            return obj.toString();
        }

        try {
            // Serialization failures are logged and turned into null, so the column stays empty
            // instead of the whole log failing.
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            logger.error("转换JSON字符串异常：", e);
            return null;
        }
    }

    private AccessLogEntity toEntity(AccessLogBO logBO) {
        // The converter copies the matching fields first; fillBaseEntity then derives the
        // remaining ones from those copied values, and the handler result is stored as JSON text.
        AccessLogEntity entity = CONVERT.toEntity(logBO);
        this.fillBaseEntity(entity, logBO);
        entity.setResponseBodyTxt(obj2Json(logBO.getResult()));
        return entity;
    }

    private LoginLogEntity toEntity(LoginLogBO logBO) {
        LoginLogEntity entity = CONVERT.toEntity(logBO);
        this.fillBaseEntity(entity, logBO);
        // The login user detail object is stored as JSON text, or as null if it is null or cannot
        // be serialized.
        entity.setUserDetail(obj2Json(logBO.getUserDetailObj()));
        return entity;
    }

    private <T extends BaseRequestLogEntity, S extends BaseRequestLogBO> void fillBaseEntity(T entity, S bo) {
        // 通用默认字段填充
        entity.setId(this.generateId());

        // Reads the times the converter copied, so both must be set, because Duration.between does
        // not accept null; for example, a request at 10:00:00.000 and a response at 10:00:00.250
        // give a cost of 250.
        entity.setCost(Duration.between(entity.getRequestTime(), entity.getResponseTime()).toMillis());

        // A missing or undecodable token gives an empty map, so all four user fields stay unset
        // and the log is still saved.
        Map<String, Object> claims = this.decodeToken(bo.getToken());
        if (!claims.isEmpty()) {
            entity.setPlatformCode((String) claims.get("yst_ptc"));
            entity.setClientId((String) claims.get("yst_cli"));
            if (claims.containsKey("yst_ui")) {
                // The claim goes through toString, so a numeric or a string claim both parse; for
                // example 42 or "42" both become 42L, while a non-numeric value throws
                // NumberFormatException.
                entity.setUserId(Long.parseLong(claims.get("yst_ui").toString()));
            }
            entity.setUsername((String) claims.get("yst_un"));
        }

        // The browser name is set only when parsing yields a UserAgent.
        UserAgent userAgent = UserAgentUtil.parse(entity.getUserAgent());
        if (userAgent != null) {
            entity.setBrowser(userAgent.getBrowser().getName());
        }

        List<Object> requestBodies = bo.getRequestBody();
        if (!CollectionUtils.isEmpty(requestBodies)) {
            // A single body is stored as its own JSON; several bodies are stored as one JSON
            // array, so ["x"] becomes "x" while ["x","y"] becomes ["x","y"].
            entity.setRequestBodyTxt(requestBodies.size() == 1 ? obj2Json(requestBodies.get(0)) : obj2Json(requestBodies));
        }

        entity.setServerInstance(CloudtAppHolder.getServerInstance());
        entity.setServerInstanceIp(CloudtAppHolder.getServerIp());
        entity.setAppCode(CloudtAppHolder.getAppCode());
        Integer resultCode = entity.getResultCode();
        // Only a 2xx result code counts as success: 200 and 299 give true, 302 and 500 give false,
        // and a missing code gives false.
        entity.setSuccess(resultCode != null && resultCode >= 200 && resultCode < 300);

        // 填充异常信息
        if (bo.getThrowable() != null) {
            // The configured length limits how much of the stack trace text is kept.
            Integer limit = logProperties.getRepository().getExceptionStacktraceLength();
            entity.setException(ExceptionUtil.stacktraceToString(bo.getThrowable(), limit));
        }
    }

    private Map<String, Object> decodeToken(String token) {
        // A blank token is not decoded at all.
        if (!StringUtils.hasText(token)) {
            return Collections.emptyMap();
        }
        try {
            return JwtUtil.decode(token);
        } catch (Exception e) {
            logger.warn("解密token失败：", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 构造一个ObjectMapper对象
     *
     * @return 返回ObjectMapper对象
     */
    private ObjectMapper buildObjectMapper() {
        // Date, LocalDateTime and LocalDate values are written as formatted strings instead of the
        // mapper's default form; both timestamp patterns keep milliseconds.
        return new Jackson2ObjectMapperBuilder()
                .simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")))
                .serializerByType(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                .build();
    }
}
