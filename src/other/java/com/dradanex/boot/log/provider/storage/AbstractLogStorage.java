/*
 * Turns request-log objects into persistence entities and hands them to the subclass's save and
 * remove methods. storage takes an access or login log object and converts it through CONVERT.
 * fillBaseEntity then adds an id, the elapsed time, identity fields decoded from the request
 * token, the browser name, JSON request text, server details, a success flag and a stack trace,
 * and the matching abstract save method is called. clearExpired sends a cutoff time to the
 * matching abstract remove method. One ObjectMapper, built in the constructor, serializes every
 * JSON field with millisecond date-time patterns.
 */
package com.dradanex.boot.log.provider.storage;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 日志持久化父类（方便某些数据的预处理操作）
 *
 */
public abstract class AbstractLogStorage implements LogStorable {
    private static final Logger log = LogManager.getLogger(AbstractLogStorage.class);
    /**
     * Built once per storage instance and reused by obj2Json for request bodies, response results
     * and user details.
     */
    protected final ObjectMapper objectMapper;
    protected final static LogConvert CONVERT = LogConvert.INSTANCE;
    protected final LogProperties logProperties;

    protected AbstractLogStorage(LogProperties logProperties) {
        this.logProperties = logProperties;
        objectMapper = buildObjectMapper();
    }

    /**
     * 保存接口访问日志
     *
     * @param logBO 接口访问日志
     */
    public abstract void saveAccessLog(AccessLogEntity logBO);

    /**
     * 保存用户登录日志
     *
     * @param logBO 用户登录日志
     */
    public abstract void saveLoginLog(LoginLogEntity logBO);

    /**
     * Subclasses delete entries older than the cutoff; when reached through clearExpired, a null
     * cutoff has already been rejected.
     */
    public abstract void removeExpiredAccessLog(LocalDateTime expiredTime);

    public abstract void removeExpiredLoginLog(LocalDateTime expiredTime);

    @Override
    public void storage(Object log) {
        // A null log is ignored, and objects that are neither access nor login logs fall through
        // both branches without being stored.
        if (log == null) {
            return;
        }

        if (log instanceof AccessLogBO) {
            AccessLogEntity entity = toEntity((AccessLogBO) log);
            saveAccessLog(entity);
        } else if (log instanceof LoginLogBO) {
            LoginLogEntity entity = toEntity((LoginLogBO) log);
            saveLoginLog(entity);
        }
    }

    @Override
    public void clearExpired(Class<?> logType, LocalDateTime expiredTime) {
        Assert.notNull(expiredTime, "过期时间为空");
        // Exact class comparison: a subclass of either log type matches neither branch, so nothing
        // is removed for it.
        if (logType == AccessLogBO.class) {
            removeExpiredAccessLog(expiredTime);
        } else if (logType == LoginLogBO.class) {
            removeExpiredLoginLog(expiredTime);
        }
    }

    /**
     * 生成ID
     *
     * @return 生成ID
     */
    protected Long generateId() {
        return IdFactory.generateLong();
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj 待转换的对象
     * @return 转换后的字符串
     */
    protected String obj2Json(Object obj) {
        // Returns null both for null input and when Jackson fails (after logging), so the column
        // is stored empty rather than the whole log failing.
        if (obj == null) {
            return null;
        }

        if (obj.getClass().isPrimitive()) {
            return obj.toString();
        }

        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error("转换JSON字符串异常：", e);
        }

        return null;
    }

    /**
     * 模型转实体
     *
     * @param logBO 接口访问日志
     * @return 接口访问日志实体
     */
    private AccessLogEntity toEntity(AccessLogBO logBO) {
        AccessLogEntity entity = CONVERT.toEntity(logBO);
        fillBaseEntity(entity, logBO);
        // The serialized call result becomes the stored response body text.
        entity.setResponseBodyTxt(obj2Json(logBO.getResult()));
        return entity;
    }

    /**
     * 模型转实体
     *
     * @param logBO 用户登录日志
     * @return 用户登录日志实体
     */
    private LoginLogEntity toEntity(LoginLogBO logBO) {
        LoginLogEntity entity = CONVERT.toEntity(logBO);
        fillBaseEntity(entity, logBO);
        // The user detail object is kept as JSON text in the login entity.
        entity.setUserDetail(obj2Json(logBO.getUserDetailObj()));
        return entity;
    }

    /**
     * 填充基本日志实体
     *
     * @param entity 日志实体对象
     * @param bo     日志数据对象
     */
    private <T extends BaseRequestLogEntity, S extends BaseRequestLogBO> void fillBaseEntity(T entity, S bo) {
        entity.setId(generateId());
        // Needs both times already set by the conversion, since Duration.between rejects null; a
        // request at 10:00:00.000 and a response at 10:00:01.250 give a cost of 1250.
        entity.setCost(Duration.between(entity.getRequestTime(), entity.getResponseTime()).toMillis());

        // An empty map, from a blank token or a failed decode, leaves the identity fields as the
        // conversion set them.
        Map<String, Object> claims = decodeToken(bo.getToken());
        if (!claims.isEmpty()) {
            entity.setPlatformCode((String) claims.get("yst_ptc"));
            entity.setClientId((String) claims.get("yst_cli"));
            if (claims.containsKey("yst_ui")) {
                // The claim's text must parse as a long: a numeric claim 42 or the string "42"
                // both give 42L.
                entity.setUserId(Long.parseLong(claims.get("yst_ui").toString()));
            }
            entity.setUsername((String) claims.get("yst_un"));
        }

        UserAgent userAgent = UserAgentUtil.parse(entity.getUserAgent());
        if (userAgent != null) {
            entity.setBrowser(userAgent.getBrowser().getName());
        }

        List<Object> requestBodies = bo.getRequestBody();
        if (!CollectionUtils.isEmpty(requestBodies)) {
            // A single body is stored unwrapped as its own JSON, while two or more are stored as
            // one JSON array of all of them.
            entity.setRequestBodyTxt(requestBodies.size() == 1 ? obj2Json(requestBodies.get(0)) : obj2Json(requestBodies));
        }
        entity.setServerInstance(CloudtAppHolder.getServerInstance());
        entity.setServerInstanceIp(CloudtAppHolder.getServerIp());
        entity.setAppCode(CloudtAppHolder.getAppCode());

        Integer resultCode = entity.getResultCode();
        // Only 2xx codes count as success: 200 and 299 give true, while 302 or a null code give
        // false.
        entity.setSuccess(resultCode != null && resultCode >= 200 && resultCode < 300);

        if (bo.getThrowable() != null) {
            // The configured length is passed to Hutool as the limit on the stack trace text.
            Integer limit = logProperties.getRepository().getExceptionStacktraceLength();
            entity.setException(ExceptionUtil.stacktraceToString(bo.getThrowable(), limit));
        }
    }

    /**
     * 从请求token抽取用户身份
     *
     * @param token token
     */
    private Map<String, Object> decodeToken(String token) {
        // Decode errors are logged and swallowed, so a bad token never stops the log from being
        // stored.
        if (!StringUtils.hasText(token)) {
            return Collections.emptyMap();
        }
        try {
            return JwtUtil.decode(token);
        } catch (Exception e) {
            log.warn("解密token失败：", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 创建ObjectMapper
     *
     * @return ObjectMapper
     */
    private ObjectMapper buildObjectMapper() {
        // One millisecond pattern serves java.util.Date values (via simpleDateFormat) and
        // LocalDateTime; LocalDate is written as the date only.
        return new Jackson2ObjectMapperBuilder()
                .simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")))
                .serializerByType(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                .build();
    }
}
