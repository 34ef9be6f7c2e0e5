/*
 * Writes logs into relational database tables through its own Hikari pool, which is built from the
 * log repository settings. Login logs are inserted at once on the caller's thread. Access logs are
 * turned into parameter maps and put on a bounded in-memory queue. A daemon thread started by the
 * constructor empties that queue in batches of up to the configured max, then sleeps for the
 * configured persistence rate. The queue is the only state that the caller threads and the writer
 * thread share. Expired rows are deleted by comparing request_time.
 */
package com.dradanex.boot.log.provider.storage;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.config.LogRepositoryProperties;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.BaseRequestLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;
import com.zaxxer.hikari.HikariDataSource;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * <p>
 * 关系型数据库存储
 * </p>
 */
public class DatabaseStorage extends AbstractLogStorage {
    private static final Logger logger = CloudtBootLoggerFactory.LOG.getLogger(DatabaseStorage.class);

    /**
     * Both table names are used by the insert statements and by the expiry deletes.
     */
    private static final String TABLE_ACCESS_LOG = "sys_access_log";
    private static final String TABLE_LOGIN_LOG = "sys_login_log";

    /**
     * Every named parameter here must have a key added by fillBaseRequestLogEntity or
     * accessLog2Map; a column added without a matching addValue makes NamedParameterJdbcTemplate
     * reject the batch.
     */
    private static final String SQL_INSERT_ACCESS_LOG = "insert into " +
            TABLE_ACCESS_LOG +
            "(id, request_time, response_time, cost, platform_code, client_id, user_id, username, browser, user_agent, " +
            "method, req_content_type, uri, operation, req_ip, req_outer_ip, address, query_params, request_body_txt, " +
            "server_instance, server_instance_ip, app_code, result_code, success, msg, exception, trace_id, thread_id, " +
            "response_body_txt) values (" +
            ":id, :request_time, :response_time, :cost, :platform_code, :client_id, :user_id, :username, :browser, :user_agent, " +
            ":method, :req_content_type, :uri, :operation, :req_ip, :req_outer_ip, :address, :query_params, :request_body_txt, " +
            ":server_instance, :server_instance_ip, :app_code, :result_code, :success, :msg, :exception, :trace_id, :thread_id, " +
            ":response_body_txt)";

    /**
     * Shares the first twenty-six columns with the access-log insert; the last four are login
     * specific and are filled by loginLog2Map instead of the trace, thread and response body
     * values.
     */
    private static final String SQL_INSERT_LOGIN_LOG = "insert into " +
            TABLE_LOGIN_LOG +
            "(id, request_time, response_time, cost, platform_code, client_id, user_id, username, browser, user_agent, " +
            "method, req_content_type, uri, operation, req_ip, req_outer_ip, address, query_params, request_body_txt, " +
            "server_instance, server_instance_ip, app_code, result_code, success, msg, exception, login_method, login_type, " +
            "terminal, user_detail) values (" +
            ":id, :request_time, :response_time, :cost, :platform_code, :client_id, :user_id, :username, :browser, :user_agent, " +
            ":method, :req_content_type, :uri, :operation, :req_ip, :req_outer_ip, :address, :query_params, :request_body_txt, " +
            ":server_instance, :server_instance_ip, :app_code, :result_code, :success, :msg, :exception, :login_method, :login_type, " +
            ":terminal, :user_detail)";

    /**
     * Runs on the log pool built from the log settings, separate from any other data source in the
     * application.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Holds at most 204800 pending access-log rows; it is thread-safe, and its offer returns false
     * when it is full.
     */
    private final ArrayBlockingQueue<MapSqlParameterSource> accessLogQueue = new ArrayBlockingQueue<>(204800);

    /**
     * Order matters: super sets logProperties, which buildDatasource reads, and jdbcTemplate is
     * assigned before the writer thread starts and begins using it.
     */
    public DatabaseStorage(LogProperties logProperties) {
        super(logProperties);
        this.jdbcTemplate = new NamedParameterJdbcTemplate(buildJdbcTemplate());
        this.buildThreadToSaveAccessLog();
    }

    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
        MapSqlParameterSource param = accessLog2Map(accessLogEntity);
        // offer never blocks, so a request thread never waits on the database; when the queue is
        // full the row is dropped and only an error is logged.
        boolean result = this.accessLogQueue.offer(param);
        if (result) {
            return;
        }

        logger.error("接口访问日志持久化队列已满！");
    }

    @Override
    public void saveLoginLog(LoginLogEntity loginLogEntity) {
        MapSqlParameterSource params = loginLog2Map(loginLogEntity);
        // The insert runs synchronously, so any database exception reaches the caller of storage.
        jdbcTemplate.update(SQL_INSERT_LOGIN_LOG, params);
    }

    @Override
    public void removeExpiredAccessLog(LocalDateTime expiredTime) {
        // The comparison is strict, so rows whose request_time equals expiredTime are kept; the
        // time is bound as a parameter, and only the constant table name is concatenated.
        String sql = "delete from " + TABLE_ACCESS_LOG + " where request_time < :expiredTime";
        jdbcTemplate.update(sql, Map.of("expiredTime", expiredTime));
    }

    @Override
    public void removeExpiredLoginLog(LocalDateTime expiredTime) {
        String sql = "delete from " + TABLE_LOGIN_LOG + " where request_time < :expiredTime";
        jdbcTemplate.update(sql, Map.of("expiredTime", expiredTime));
    }

    /**
     * 构造 {@link JdbcTemplate} 对象
     *
     * @return 根据配置创建 {@link JdbcTemplate} 对象及{@link DataSource} 数据源对象
     */
    private JdbcTemplate buildJdbcTemplate() {
        return new JdbcTemplate(buildDatasource());
    }

    /**
     * 根据配置构造 {@link DataSource} 数据源对象
     *
     * @return 返回构造的 {@link DataSource} 对象
     */
    private DataSource buildDatasource() {
        LogRepositoryProperties.Database database = logProperties.getRepository().getDatabase();
        HikariDataSource dataSource = new HikariDataSource();
        // Hutool's notBlank returns the value or throws IllegalArgumentException with the given
        // message, so a blank url, driver, username or password stops construction at once.
        dataSource.setJdbcUrl(Assert.notBlank(database.getUrl(), "日志配置的数据库url为空"));
        dataSource.setDriverClassName(Assert.notBlank(database.getDriverClassName(), "日志配置的数据库驱动为空"));
        dataSource.setUsername(Assert.notBlank(database.getUsername(), "日志配置的数据库用户名为空"));
        dataSource.setPassword(Assert.notBlank(database.getPassword(), "日志配置的数据库密码为空"));

        return dataSource;
    }

    private MapSqlParameterSource accessLog2Map(AccessLogEntity entity) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        this.fillBaseRequestLogEntity(parameterSource, entity);
        // These three values are used only by the access-log insert.
        parameterSource.addValue("trace_id", entity.getTraceId());
        parameterSource.addValue("thread_id", entity.getThreadId());
        parameterSource.addValue("response_body_txt", entity.getResponseBodyTxt());
        return parameterSource;
    }

    private MapSqlParameterSource loginLog2Map(LoginLogEntity entity) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        fillBaseRequestLogEntity(parameterSource, entity);
        // These four values are used only by the login-log insert.
        parameterSource.addValue("login_method", entity.getLoginMethod());
        parameterSource.addValue("login_type", entity.getLoginType());
        parameterSource.addValue("terminal", entity.getTerminal());
        parameterSource.addValue("user_detail", entity.getUserDetail());
        return parameterSource;
    }

    private void fillBaseRequestLogEntity(MapSqlParameterSource parameterSource, BaseRequestLogEntity entity) {
        // Each key must equal the matching named parameter in both insert statements, because this
        // map is shared by both.
        parameterSource.addValue("id", entity.getId());
        parameterSource.addValue("request_time", entity.getRequestTime());
        parameterSource.addValue("response_time", entity.getResponseTime());
        parameterSource.addValue("cost", entity.getCost());
        parameterSource.addValue("platform_code", entity.getPlatformCode());
        parameterSource.addValue("client_id", entity.getClientId());
        parameterSource.addValue("user_id", entity.getUserId());
        parameterSource.addValue("username", entity.getUsername());
        parameterSource.addValue("browser", entity.getBrowser());
        parameterSource.addValue("user_agent", entity.getUserAgent());
        parameterSource.addValue("method", entity.getMethod());
        parameterSource.addValue("req_content_type", entity.getReqContentType());
        parameterSource.addValue("uri", entity.getUri());
        parameterSource.addValue("operation", entity.getOperation());
        parameterSource.addValue("req_ip", entity.getReqIp());
        parameterSource.addValue("req_outer_ip", entity.getReqOuterIp());
        parameterSource.addValue("address", entity.getAddress());
        parameterSource.addValue("query_params", entity.getQueryParams());
        parameterSource.addValue("request_body_txt", entity.getRequestBodyTxt());
        parameterSource.addValue("server_instance", entity.getServerInstance());
        parameterSource.addValue("server_instance_ip", entity.getServerInstanceIp());
        parameterSource.addValue("app_code", entity.getAppCode());
        parameterSource.addValue("result_code", entity.getResultCode());
        parameterSource.addValue("success", entity.getSuccess());
        parameterSource.addValue("msg", entity.getMsg());
        parameterSource.addValue("exception", entity.getException());
    }

    /**
     * 启动一个线程，将接口日志持久化到数据库
     */
    private void buildThreadToSaveAccessLog() {
        // The loop never ends; exceptions from a batch or from the sleep are logged and the loop
        // goes on. Rows polled for a failed batch are not put back on the queue.
        Thread thread = new Thread(() -> {
            for (; ; ) {
                try {
                    this.executeSaveAccessLog();
                } catch (Exception e) {
                    logger.error("持久化接口日志线程异常：", e);
                }
                try {
                    // The rate is cut down to whole seconds, so PT1.5S sleeps one second and any
                    // rate under one second sleeps zero seconds.
                    TimeUnit.SECONDS.sleep(logProperties.getAccessLog().getPersistenceRate().toSeconds());
                } catch (Exception e) {
                    logger.error("持久化接口日志线程异常：", e);
                }
            }
        });

        // As a daemon, the thread does not keep the JVM alive, and rows still queued at shutdown
        // are not written.
        thread.setDaemon(true);
        thread.setName("cloudt-accessLog-persistence");
        thread.start();
    }

    /**
     * 将队列中的数据进行持久化，从队列中获取的数量为
     * {@link LogProperties#getAccessLog()} 中配置的 max 属性
     */
    private void executeSaveAccessLog() {
        // Falls back to 1024 rows per round when max is not set.
        int max = (int) ObjectUtil.defaultIfNull(logProperties.getAccessLog().getMax(), 1024);
        List<MapSqlParameterSource> sourceList = new ArrayList<>(max);
        MapSqlParameterSource element = null;
        // Stops at max rows or when the queue is empty. With max 1024 and 3000 rows queued, one
        // round writes 1024 and leaves 1976 for the next rounds, each after a sleep.
        for (int size = 0; (size < max) && !this.accessLogQueue.isEmpty(); size++) {
            element = this.accessLogQueue.poll();
            // poll returns null when the queue is empty, so the loop ends there as well as on the
            // isEmpty check.
            if (element == null) {
                break;
            }

            sourceList.add(element);
        }

        if (!sourceList.isEmpty()) {
            // All rows gathered in this round are sent in one batch, and nothing is sent when the
            // queue was empty.
            jdbcTemplate.batchUpdate(SQL_INSERT_ACCESS_LOG, sourceList.toArray(MapSqlParameterSource[]::new));
        }
    }
}
